/*
 * Holds a book and chapter; invoking it passes them to user.loadTexts.
 */
package com.tortabex.app.ui

class ChapterMarginTextLoader(private val viewModel: StudyViewModel, private val book: Int, private val chapter: Int) {
    operator fun invoke() = viewModel.user.loadTexts(book, chapter)
}
