package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.TypedNote

/** A note card's text, laid out: the verses it is on, then the note with its references as links. */
class NoteCardText(val header: TextLayoutResult, val body: TextLayoutResult) {
    /** The card's height with its padding (the padding [NoteSpot.linkAt] reads the body by). */
    val height: Float get() = PAD * 2 + header.size.height + GAP + body.size.height

    companion object {
        const val PAD = 14f
        const val GAP = 6f
    }
}

/** Lays out the card of [note] in [chapter], [width] px wide. */
internal fun noteCard(measurer: TextMeasurer, note: TypedNote, chapter: Int, books: List<BookInfo>, theme: PageTheme, width: Float): NoteCardText {
    val inner = Constraints(maxWidth = (width - NoteCardText.PAD * 2).toInt().coerceAtLeast(40))
    val verses = if (note.endVerse > note.verse) "$chapter:${note.verse}–${note.endVerse}" else "$chapter:${note.verse}"
    val header = measurer.measure(
        AnnotatedString(tr("Note · {0}", verses)),
        TextStyle(color = theme.accent, fontFamily = uiFont, fontSize = 12.sp, fontWeight = FontWeight.SemiBold), constraints = inner,
    )
    val body = measurer.measure(
        note.text.linkedText(books),
        TextStyle(color = theme.text, fontFamily = uiFont, fontSize = 15.sp, lineHeight = 21.sp), constraints = inner,
    )
    return NoteCardText(header, body)
}

/** The gap above and below a note card set under its verse, in page units. */
private const val NOTE_GAP = 8f

/** The cards of the notes to show under their verses make room for themselves between the lines. */
internal fun ChapterLayout.withNotes(notes: Collection<TypedNote>, cards: Map<Int, NoteCardText>): ChapterLayout {
    val blocks = notes.sortedBy { it.verse }.mapNotNull { n ->
        val card = cards[n.verse] ?: return@mapNotNull null
        val next = verses.firstOrNull { it.first > n.endVerse }?.second ?: return@mapNotNull null
        val line = text.getLineForOffset(next)
        // A verse running on in a paragraph leaves the note under the line it ends on.
        val before = if (text.getLineStart(line) == next) line else line + 1
        if (before >= text.lineCount) return@mapNotNull null
        HeadingBlock(before, emptyList(), card.height + NOTE_GAP * 2 * unit, noteVerse = n.verse)
    }
    if (blocks.isEmpty()) return this
    // Before the headings, so a verse's own heading stays the block right above it.
    return ChapterLayout(version, book, chapter, style, title, text, verses, blocks + headings, unit)
}

/** Where a chapter's notes show: their cards, and the dots of the notes shown as dots. */
internal class NotesPlaced(val spots: List<NoteSpot>, val dots: Map<Int, Offset>)

/**
 * Places the notes per [place]: under their verses (in the room [withNotes] made), beside them in
 * the right margin when it is wide enough, else as a dot by the verse.
 */
internal fun placeNotes(map: PageMap, notes: Map<Int, TypedNote>, cards: Map<Int, NoteCardText>, place: NotePlace, marginRight: Float): NotesPlaced {
    val l = map.l
    val spots = ArrayList<NoteSpot>()
    val dots = HashMap<Int, Offset>()
    var below = 0f
    for (n in notes.values.sortedBy { it.verse }) {
        val card = cards[n.verse]
        val top = map.verseLineTop(n.verse)
        when {
            card != null && place == NotePlace.UNDER -> {
                val block = l.headings.firstOrNull { it.noteVerse == n.verse }
                val y = if (block == null) l.top + l.text.size.height + l.headingGap(l.text.lineCount) + NOTE_GAP * l.unit
                else {
                    val at = l.headings.filter { it.beforeLine == block.beforeLine }
                    val after = at.drop(at.indexOf(block) + 1).sumOf { it.height.toDouble() }.toFloat()
                    l.lineTop(block.beforeLine) - after - block.height + NOTE_GAP * l.unit
                }
                spots += NoteSpot(n, Rect(map.textLeft, y, map.textLeft + Page.TEXT_W * l.unit, y + card.height), card)
            }
            card != null && place == NotePlace.MARGIN -> {
                val y = maxOf(top, below)
                val x = (Page.COL_W + 12f) * l.unit
                spots += NoteSpot(n, Rect(x, y, x + marginCardWidth(marginRight, l.unit), y + card.height), card)
                below = y + card.height + 8f * l.unit
            }
            else -> dots[n.verse] = Offset(map.textLeft - 14f * l.unit, map.verseBaseline(n.verse) - 6f * l.unit)
        }
    }
    return NotesPlaced(spots, dots)
}

/** Whether the right margin is wide enough for note cards beside the verses. */
internal fun marginFitsNotes(marginRight: Float) = marginRight >= Page.MARGIN_MIN

/** The width of a note card beside the verses, in px. */
internal fun marginCardWidth(marginRight: Float, unit: Float) = (minOf(marginRight, Page.MARGIN_W) - 24f) * unit
