/*
 * Holds a version, book and chapter; invoking it passes them to user.loadText.
 */
package com.tortabex.app.ui

class ChapterTextLoader(private val viewModel: StudyViewModel, private val version: String, private val book: Int, private val chapter: Int) {
    operator fun invoke() = viewModel.user.loadText(version, book, chapter)
}
