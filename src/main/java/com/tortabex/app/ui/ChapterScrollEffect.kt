package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * Scrolls the chapter grid so the current chapter sits near the top when the picked
 * book is the current one and it has more than 30 chapters.
 */
internal suspend fun chapterScrollEffect(
    b: Int?,
    hereBook: Int,
    hereChapter: Int,
    chGrid: LazyGridState,
) {
    if (b != null && b == hereBook && hereChapter > 30) {
        // Chapter 40 scrolls to item 30; the guard above keeps this index at 21 or more.
        chGrid.scrollToItem(hereChapter - 10)
    }
}
