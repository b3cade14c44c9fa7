package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tortabex.app.model.BookInfo

/**
 * Draws one book cell; index picks the book and its optional date from items.
 */
internal class BookGridItem(
    private val items: List<Pair<BookInfo, String?>>,
    private val vm: StudyViewModel,
    private val hereBook: Int,
    private val markersState: State<MarkerIndex?>,
    private val visible: List<Long?>,
    private val colors: Map<Long, Long?>,
    private val bookState: MutableState<Int?>,
    private val chapterState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer?, changed: Int) {
        val (bk, date) = items[index]
        val markerIndex = markersState.value
        // Marks stay null until the marker index has loaded.
        val marks = markerIndex?.let { idx ->
            bookPickerMarks(colors, idx.layers(visible, bk.id), idx.hasNote(bk.id))
        }
        val title = vm.bookTitle(bk.id)
        // No date line is shown when the entry has no date.
        val dateText = date?.let { tr(it) }
        val isHere = bk.id == hereBook
        // Keyed on the book, so each cell keeps its handler across recompositions.
        val onClick = remember(bk) { BookPickerBookClick(bk, bookState, chapterState) }
        GridCell(title, marks, null, false, isHere, dateText, onClick)
    }
}
