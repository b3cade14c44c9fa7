package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.model.InkStroke

/*
 * Ink over text is kept by the characters it was written on, so it follows the text when the text
 * wraps differently: each point is a character offset and the point's distance (in dp) from the
 * top-left corner of that character's box.
 */

/** The box of the character at [offset], clamped to the text; a line-high sliver when the text is empty. */
internal fun charBox(result: TextLayoutResult, offset: Int): Rect {
    val length = result.layoutInput.text.length
    if (length == 0) return Rect(0f, 0f, 0f, result.size.height.toFloat())
    return result.getBoundingBox(offset.coerceIn(0, length - 1))
}

/** Where [p] is anchored: the character under it and its (dx, dy) in dp from that character's box. */
fun anchor(result: TextLayoutResult, p: Offset): Triple<Int, Float, Float> {
    val length = result.layoutInput.text.length
    val offset = result.getOffsetForPosition(p).coerceIn(0, (length - 1).coerceAtLeast(0))
    val box = charBox(result, offset)
    val d = result.layoutInput.density.density
    return Triple(offset, (p.x - box.left) / d, (p.y - box.top) / d)
}

/** The points of a drawn stroke where the text now stands; none for a range mark. */
fun drawnPoints(result: TextLayoutResult, s: InkStroke): List<Offset> {
    if (StudyInk.isRange(s)) return emptyList()
    val d = result.layoutInput.density.density
    return List(s.points.size / 3) { i ->
        val box = charBox(result, s.points[i * 3].toInt())
        Offset(box.left + s.points[i * 3 + 1] * d, box.top + s.points[i * 3 + 2] * d)
    }
}

/** Whether [p] lies inside the loop [loop] (even-odd rule; the loop closes itself). */
fun inside(p: Offset, loop: List<Offset>): Boolean {
    var inside = false
    var j = loop.lastIndex
    for (i in loop.indices) {
        val a = loop[i]
        val b = loop[j]
        if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside
        j = i
    }
    return inside
}

/** The whole words a drag from [from] to [to] passes over, as one inclusive character range; null for none. */
fun wordRange(result: TextLayoutResult, from: Offset, to: Offset): IntRange? =
    wordsBetween(result.layoutInput.text.text, result.getOffsetForPosition(from), result.getOffsetForPosition(to))

/**
 * The words touched between two caret offsets of [text], from the first word's start to the last
 * one's end; a caret inside a word, with no drag, touches that word.
 */
internal fun wordsBetween(text: String, a: Int, b: Int): IntRange? {
    val lo = minOf(a, b)
    val hi = maxOf(maxOf(a, b), lo + 1)
    val words = StudyRepository.words(text).filter { it.first < hi && it.last >= lo }
    if (words.isEmpty()) return null
    return words.first().first..words.last().last
}
