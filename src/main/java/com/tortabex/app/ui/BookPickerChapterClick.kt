/*
 * Click handler that stores chapter ch as the picked chapter through setChapterValue.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.MutableState

private class BookPickerChapterClick(
    private val ch: Int,
    private val pickedChapter: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setChapterValue(pickedChapter, ch)
    }
}
