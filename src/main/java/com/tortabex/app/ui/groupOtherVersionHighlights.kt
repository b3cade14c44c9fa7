package com.tortabex.app.ui

/** Highlighted points under this chapter from OTHER translations,
 *  grouped by version. The verse starts of each of those versions
 *  are requested for this chapter as well. */
fun StudyViewModel.groupOtherVersionHighlights(book: Int, chapter: Int, version: String) =
    user.chapterHighlights(book, chapter)
        .filter { it.version != version }
        .groupBy { it.version }
        .onEach { verseStarts(it.key, book, chapter) }
