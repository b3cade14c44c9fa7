/*
 * Passes version, book and chapter, in that order, to user.loadText and returns its result.
 */
package com.tortabex.app.ui

fun StudyViewModel.loadTextAndHighlights(version: String, book: Int, chapter: Int) =
    user.loadText(version, book, chapter)
