/*
 * Finds the passage-reference link under a tap on a note card. The tap point is shifted into the
 * body layout's coordinates, the layout gives the character offset there, and that offset is
 * matched against the links found in the note text.
 */
package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

import com.tortabex.app.data.Passage
import com.tortabex.app.data.RefLinks
import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.TypedNote

/** A note card's rendered spot and its text layouts. */
class NoteSpot(
    val note: TypedNote,
    val rect: Rect,
    val card: NoteCardText,
) {
    /** The passage-reference link under the tap, if any. */
    fun linkAt(p: Offset, books: List<BookInfo>): Passage? {
        // The body sits below the padding, the header's height and the gap.
        val bodyTop = rect.top + NoteCardText.PAD + card.header.size.height + NoteCardText.GAP
        val x = p.x - rect.left - NoteCardText.PAD
        val y = p.y - bodyTop
        // A tap outside the body's box gives null before any offset lookup.
        if (y < 0f || y > card.body.size.height || x < 0f || x > card.body.size.width)
            return null
        val offset = card.body.getOffsetForPosition(Offset(x, y))
        // The link's end is exclusive, so an offset equal to `it.end` belongs to no link.
        return RefLinks.find(note.text, books).firstOrNull {
            offset in it.start until it.end
        }?.passage
    }
}
