/*
 * Returns user.loadTexts for the given book and chapter, passed unchanged.
 */
package com.tortabex.app.ui

fun StudyViewModel.loadMarginTexts(book: Int, chapter: Int) = user.loadTexts(book, chapter)
