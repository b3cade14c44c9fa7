package com.tortabex.app.ui

import com.tortabex.app.model.TypedNote

/**
 * Every note for one chapter, keyed by verse.
 */
suspend fun StudyViewModel.notesForData(book: Int, chapter: Int): Map<Int, TypedNote> =
    user.notes(book, chapter)
