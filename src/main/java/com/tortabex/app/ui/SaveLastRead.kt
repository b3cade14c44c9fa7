package com.tortabex.app.ui

/** Remember the book, chapter and verse the person last read. */
suspend fun saveLastRead(viewModel: StudyViewModel, book: Int, chapter: Int, verse: Int) {
    // The arguments pass straight through, with no range checks here.
    viewModel.user.setLastRead(book, chapter, verse)
}
