package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tortabex.app.model.BookInfo

/**
 * Back button of the chapter grid. It clears the selected chapter, and also the book
 * when the book has only one chapter.
 */
internal class BookInfoIconButton(
    private val info: BookInfo,
    private val chapterState: MutableState<Int?>,
    private val bookState: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on info alone, so the handler is rebuilt only when the book changes.
        val onClick = remember(info) {
            {
                // The chapter is always cleared; the book is cleared too only for one-chapter
                // books.
                chapterState.value = null
                if (info.chapters == 1) {
                    bookState.value = null
                }
            }
        }
        IconButton(onClick = onClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
