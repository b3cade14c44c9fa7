package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Region

/**
 * Where things stand on a laid-out chapter page, in px at page scale 1 with x from the text
 * column's left edge. Ink and highlights are kept by the plain text of the chapter (the verses
 * joined with a space, [plainStarts]), so they stay on their words whatever the verse numbers
 * and paragraphs do to the page's text.
 */
internal class PageMap(val l: ChapterLayout, private val plainStarts: IntArray) {
    private val text = l.text.layoutInput.text.text
    val length: Int get() = text.length

    /** Where the text column's text starts. */
    val textLeft: Float = Page.COL_PAD * l.unit

    /** Where each verse's own text starts in the page's text, after its number. */
    private val textStarts = IntArray(l.verses.size) { i ->
        val (verse, at) = l.verses[i]
        val number = "$verse\u00A0"
        if (text.startsWith(number, at)) at + number.length else at
    }

    /** Where each verse's text ends (exclusive). */
    private val textEnds = IntArray(l.verses.size) { i ->
        if (i + 1 < l.verses.size) (l.verses[i + 1].second - 1).coerceAtLeast(textStarts[i]) else text.length
    }

    /** The index of the verse whose part of the text holds [offset]. */
    private fun indexAt(offset: Int): Int = l.verses.indexOfLast { it.second <= offset }.coerceAtLeast(0)

    private fun indexOf(verse: Int): Int = l.verses.indexOfFirst { it.first == verse }

    fun verseAt(offset: Int): Int = l.verses.getOrNull(indexAt(offset))?.first ?: 1

    /** The verse whose number stands at [offset], if one does. */
    fun numberAt(offset: Int): Int? {
        val i = indexAt(offset)
        return l.verses.getOrNull(i)?.takeIf { offset >= it.second && offset < textStarts[i] }?.first
    }

    /** A verse's own text, and where it starts on the page. */
    fun verseText(verse: Int): Pair<String, Int>? {
        val i = indexOf(verse).takeIf { it >= 0 } ?: return null
        return text.substring(textStarts[i], textEnds[i]) to textStarts[i]
    }

    fun toLayout(plain: Int): Int {
        if (l.verses.isEmpty()) return 0
        val i = plainStarts.indexOfLast { it <= plain }.coerceIn(0, minOf(plainStarts.size, l.verses.size) - 1)
        return (textStarts[i] + plain - plainStarts.getOrElse(i) { 0 }).coerceIn(0, length)
    }

    fun toPlain(offset: Int): Int {
        val i = indexAt(offset)
        return plainStarts.getOrElse(i) { 0 } + (offset - textStarts.getOrElse(i) { 0 }).coerceAtLeast(0)
    }

    /** The line of text standing at page height [y]. */
    fun lineAt(y: Float): Int = (0 until l.text.lineCount).lastOrNull { l.lineTop(it) <= y } ?: 0

    /** The caret offset nearest [p]. */
    fun offsetAt(p: Offset): Int {
        val line = lineAt(p.y)
        val y = (p.y - l.top - l.headingGap(line)).coerceIn(l.text.getLineTop(line), l.text.getLineBottom(line) - 1f)
        return l.text.getOffsetForPosition(Offset(p.x - textLeft, y))
    }

    /** The box of the character at [offset] on the page. */
    fun boxAt(offset: Int): Rect {
        val o = offset.coerceIn(0, (length - 1).coerceAtLeast(0))
        val line = if (length == 0) 0 else l.text.getLineForOffset(o)
        return charBox(l.text, o).translate(textLeft, l.top + l.headingGap(line))
    }

    /** The character [p] lies on; null on the paper around the text. */
    fun charAt(p: Offset): Int? {
        val o = offsetAt(p)
        return listOf(o, o - 1).firstOrNull { it in 0 until length && boxAt(it).inflate(2f).contains(p) }
    }

    fun onText(p: Offset): Boolean = charAt(p) != null

    /** The top of the line where [verse] starts. */
    fun verseLineTop(verse: Int): Float {
        val at = l.verses.firstOrNull { it.first >= verse }?.second ?: return l.top
        return l.lineTop(l.text.getLineForOffset(at))
    }

    /** The baseline of the line where [verse] starts. */
    fun verseBaseline(verse: Int): Float {
        val at = l.verses.firstOrNull { it.first >= verse }?.second ?: return l.top
        val line = l.text.getLineForOffset(at)
        return l.top + l.headingGap(line) + l.text.getLineBaseline(line)
    }

    /** The boxes, one per line, covering the text from [from] until [to]. */
    fun rangeRects(from: Int, to: Int): List<Rect> {
        if (from >= to || length == 0) return emptyList()
        val a = from.coerceIn(0, length)
        val b = to.coerceIn(a, length)
        return (l.text.getLineForOffset(a)..l.text.getLineForOffset((b - 1).coerceAtLeast(a))).mapNotNull { line ->
            val s = maxOf(a, l.text.getLineStart(line))
            val e = minOf(b, l.text.getLineEnd(line, visibleEnd = true))
            if (s >= e) return@mapNotNull null
            val x0 = l.text.getHorizontalPosition(s, true)
            val x1 = l.text.getHorizontalPosition(e, true)
            val y = l.top + l.headingGap(line)
            Rect(textLeft + minOf(x0, x1), y + l.text.getLineTop(line), textLeft + maxOf(x0, x1), y + l.text.getLineBottom(line))
        }
    }

    /** The page range a highlight entry covers. */
    fun entryRange(e: HighlightEntry): IntRange? {
        val i = indexOf(e.verse).takeIf { it >= 0 } ?: return null
        val from = (textStarts[i] + e.start).coerceAtMost(textEnds[i])
        return from until (textStarts[i] + e.end).coerceIn(from, textEnds[i])
    }

    /** A page range cut into the parts of the verses it covers, numbers left out. */
    fun entries(from: Int, to: Int): List<HighlightEntry> = l.verses.indices.mapNotNull { i ->
        val s = maxOf(from, textStarts[i])
        val e = minOf(to, textEnds[i])
        if (s < e) HighlightEntry(l.verses[i].first, s - textStarts[i], e - textStarts[i]) else null
    }

    /** The verse a margin stroke starting at page height [y] belongs to. */
    fun verseAtHeight(y: Float): Int = verseAt(l.text.getLineStart(lineAt(y)))

    /** Where a stroke's points stand on the page now. */
    fun points(s: InkStroke): List<Offset> = when (s.region) {
        Region.TEXT -> List(s.points.size / 3) { i ->
            val box = boxAt(toLayout(s.points[i * 3].toInt()))
            Offset(box.left + s.points[i * 3 + 1] * l.unit, box.top + s.points[i * 3 + 2] * l.unit)
        }
        else -> {
            val x0 = if (s.region == Region.RIGHT) Page.COL_W * l.unit else 0f
            val y0 = verseLineTop(s.verse)
            List(s.points.size / 2) { i -> Offset(x0 + s.points[i * 2] * l.unit, y0 + s.points[i * 2 + 1] * l.unit) }
        }
    }

    /**
     * The stored points of a stroke drawn through [pts] in [region]: over the text, each point
     * anchored to its character; in a margin, beside the [verse] it started at.
     */
    fun pack(pts: List<Offset>, region: Region, verse: Int): FloatArray = when (region) {
        Region.TEXT -> FloatArray(pts.size * 3).also { out ->
            pts.forEachIndexed { i, p ->
                val o = offsetAt(p).coerceIn(0, (length - 1).coerceAtLeast(0))
                val box = boxAt(o)
                out[i * 3] = toPlain(o).toFloat()
                out[i * 3 + 1] = (p.x - box.left) / l.unit
                out[i * 3 + 2] = (p.y - box.top) / l.unit
            }
        }
        else -> FloatArray(pts.size * 2).also { out ->
            val x0 = if (region == Region.RIGHT) Page.COL_W * l.unit else 0f
            val y0 = verseLineTop(verse)
            pts.forEachIndexed { i, p ->
                out[i * 2] = (p.x - x0) / l.unit
                out[i * 2 + 1] = (p.y - y0) / l.unit
            }
        }
    }

    /** The region of the page at [x]: the left margin, the text column or the right margin. */
    fun regionAt(x: Float): Region = when {
        x < 0f -> Region.LEFT
        x > Page.COL_W * l.unit -> Region.RIGHT
        else -> Region.TEXT
    }
}
