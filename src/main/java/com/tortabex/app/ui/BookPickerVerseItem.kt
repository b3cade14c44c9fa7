/*
 * Draws one verse cell of the book picker grid. The verse at the slot index takes its layers from
 * byVerse, or none if it is absent, and its note flag from the current MarkerIndex;
 * bookPickerMarks combines them. A VerseSelectAction built from vm, panelIndex, book, chapter,
 * verse and onDismiss handles the click.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.Verse

/** Lazy `items { v -> … }` slot renderer. */
internal class BookPickerVerseItem(
    private val items: List<Verse>,
    private val byVerse: Map<Int, List<MarkLayerId>>,
    private val b: Int?,
    private val c: Int?,
    private val info: BookInfo,
    private val vm: StudyViewModel,
    private val panelIndex: Int,
    private val onDismiss: () -> Unit,
    private val markerIndexState: State<MarkerIndex?>,
    private val colors: Map<Long, Long?>,
) {

    @Composable
    fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val v = this.items[index]
        val layers = byVerse[v.verse] ?: emptyList()
        val idx by markerIndexState
        // With no MarkerIndex loaded the note flag is false and b!! is never evaluated. Otherwise
        // b must be non-null.
        val note = idx?.hasNote(b!!, c, v.verse) ?: false
        val marks = bookPickerMarks(colors, layers, note)
        val cl = v.verse.toString()
        val sem = "${info.name} $c:${v.verse}"
        GridCell(cl, marks, sem, onClick = VerseSelectAction(vm, panelIndex, b, c, v, onDismiss))
    }
}
