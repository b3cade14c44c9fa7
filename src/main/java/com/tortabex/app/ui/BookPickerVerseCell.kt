/*
 * Renders one verse cell of a lazy grid: it takes the verse at the given index, looks up its
 * marker layers, asks the marker index for a note flag and hands marks, a spoken name and a
 * remembered select action to GridCell.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.Verse

internal class BookPickerVerseCell(
    private val items: List<Verse>,
    private val byVerse: Map<Int, List<Long?>>,
    private val bookNumber: Int?,
    private val chapterNumber: Int?,
    private val info: BookInfo,
    private val vm: StudyViewModel,
    private val panelIndex: Int,
    private val onDismiss: Function0<Unit>,
    private val markers: State<MarkerIndex?>,
    private val colors: Map<Long, Long?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        val v: Verse = items[index]
        // Verses with no entry in byVerse get an empty layer list rather than null.
        val layers: List<Long?> = byVerse[v.verse] ?: emptyList()
        val cached: MarkerIndex? = bookPickerIndex(markers)
        // Unlike the chapter cell, marks are always built here; only the note flag falls back to
        // false when there is no index.
        val marks: Marks =
            bookPickerMarks(
                colors,
                layers,
                if (cached != null) cached.hasNote(
                    bookNumber!!, chapterNumber, v.verse) else false,
            )
        // The click action is remembered against all six inputs, so a change to any of them
        // creates a new VerseSelectAction.
        GridCell(
            label = v.verse.toString(),
            markerColors = marks,
            spokenName = info.name + " " + chapterNumber + ":" + v.verse,
            onClick =
                remember(
                    vm,
                    panelIndex,
                    bookNumber,
                    chapterNumber,
                    v,
                    onDismiss,
                ) { VerseSelectAction(vm, panelIndex, bookNumber, chapterNumber, v, onDismiss) },
        )
    }
}
