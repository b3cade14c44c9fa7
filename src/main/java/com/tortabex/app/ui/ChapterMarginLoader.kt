/*
 * Holds a book and chapter; invoking it passes them to user.loadMargin.
 */
package com.tortabex.app.ui

class ChapterMarginLoader(private val viewModel: StudyViewModel, private val book: Int, private val chapter: Int) {
    operator fun invoke() = viewModel.user.loadMargin(book, chapter)
}
