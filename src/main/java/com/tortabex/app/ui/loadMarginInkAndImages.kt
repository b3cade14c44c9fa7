/*
 * Loads margin data for this book and chapter through user.loadMargin.
 */
package com.tortabex.app.ui

fun StudyViewModel.loadMarginInkAndImages(book: Int, chapter: Int) = user.loadMargin(book, chapter)
