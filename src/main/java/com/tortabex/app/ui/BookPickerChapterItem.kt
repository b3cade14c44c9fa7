/*
 * Draws one chapter cell of the book picker grid. The chapter at the slot index gets its marks
 * from the current MarkerIndex through bookPickerMarks and its read flag from the read-chapter
 * set. A ChapterSelectAction stores the chapter in pickedChapter when the cell is clicked.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.tortabex.app.model.BookInfo

/** Lazy `items { ch -> … }` slot renderer. */
internal class BookPickerChapterItem(
    private val items: List<Int>,
    private val info: BookInfo,
    private val b: Int?,
    private val markerIndexState: State<MarkerIndex?>,
    private val visible: List<Long?>,
    private val colors: Map<Long, Long?>,
    private val readChaptersState: State<Set<Int>>,
    private val pickedChapter: MutableState<Int?>,
) {

    @Composable
    fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val ch = this.items[index]
        val idx by markerIndexState
        // Marks stay null until a MarkerIndex is loaded. Once one is present, b must be non-null
        // or the !! throws.
        val marks = idx?.let { bookPickerMarks(colors, it.layers(visible, b!!, ch), it.hasNote(b, ch)) }
        val cl = ch.toString()
        val sem = "${info.name} $ch"
        // Read chapters are keyed as book * 1000 + chapter.
        val done = b!! * 1000 + ch in readChaptersState.value
        // For example, book 2, chapter 5 shows as read only when 2005 is in the set.
        GridCell(cl, marks, sem, done, onClick = ChapterSelectAction(ch, pickedChapter))
    }
}
