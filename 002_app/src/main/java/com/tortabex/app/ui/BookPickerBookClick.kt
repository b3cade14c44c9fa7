package com.tortabex.app.ui

import androidx.compose.runtime.MutableState
import com.tortabex.app.model.BookInfo

internal class BookPickerBookClick(
    private val bk: BookInfo,
    private val bookDelegate: MutableState<Int?>,
    private val chapterDelegate: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        bookDelegate.value = bk.id
        // Single-chapter books skip the chapter list: chapter 1 is selected right after the book.
        if (bk.chapters == 1) {
            chapterDelegate.value = 1
        }
    }
}
