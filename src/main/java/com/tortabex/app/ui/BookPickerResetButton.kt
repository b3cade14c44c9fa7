package com.tortabex.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tortabex.app.model.BookInfo

/**
 * Chapter is always cleared, so multi-chapter books keep their book selected and show its chapter
 * list again; single-chapter books also lose the book.
 */
private class BookPickerResetButton(
    private val info: BookInfo,
    private val pickedChapter: MutableState<Int?>,
    private val pickedBook: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Single-chapter books have no chapter list to return to, so the book is cleared too.
        IconButton(onClick = {
            setChapterValue(pickedChapter, null)
            if (info.chapters == 1) setBookValue(pickedBook, null)
        }, content = BookPickerBackIcons.resetButtonContent)
    }
}
