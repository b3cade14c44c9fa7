/*
 * Makes the same user.loadMargin call as loadMarginInkAndImages, for this book and chapter.
 */
package com.tortabex.app.ui

fun StudyViewModel.loadStudyInkAndImages(book: Int, chapter: Int) = user.loadMargin(book, chapter)
