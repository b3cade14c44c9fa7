package com.tortabex.app.ui

import androidx.compose.runtime.MutableState

/** Click handler for a chapter grid cell. */
internal class ChapterSelectAction(
    private val ch: Int,
    private val chapterState: MutableState<Int?>,
) : () -> Unit {
    /**
     * Sets only the chapter; the selected book is left as it is.
     */
    override fun invoke() {
        chapterState.value = ch
    }
}
