/*
 * Renders one chapter cell of a lazy grid: it reads the chapter at the given index, builds marker
 * colors from the marker index when one is available, and passes a label, a spoken name, read and
 * current flags and a click action to GridCell.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tortabex.app.model.BookInfo

internal class BookPickerChapterCell(
    private val items: List<Int>,
    private val info: BookInfo,
    private val bookNumber: Int?,
    private val hereBook: Int,
    private val hereChapter: Int,
    private val markers: State<MarkerIndex?>,
    private val visible: List<Long?>,
    private val colors: Map<Long, Long?>,
    private val readChapters: State<Set<Int>>,
    private val chapter: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        val ch: Int = items[index]
        val cached: MarkerIndex? = bookPickerIndex(markers)
        // Marks stay null until bookPickerIndex yields an index; bookNumber must be non-null here
        // and below, since !! throws otherwise.
        val marks: Marks? =
            if (cached != null) bookPickerMarks(
                colors,
                cached.layers(visible, bookNumber!!, ch),
                cached.hasNote(bookNumber!!, ch),
            ) else null
        // Read chapters are keyed as bookNumber*1000+chapter, so book 3 chapter 12 checks 3012.
        GridCell(
            label = ch.toString(),
            markerColors = marks,
            spokenName = info.name + " " + ch,
            haveRead = readChapters.value.contains(bookNumber!! * 1000 + ch),
            current = bookNumber == hereBook && ch == hereChapter,
            onClick = remember(ch) { ChapterSelectAction(ch, chapter) },
        )
    }
}
