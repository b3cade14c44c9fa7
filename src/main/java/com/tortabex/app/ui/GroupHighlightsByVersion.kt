package com.tortabex.app.ui

import com.tortabex.app.model.Highlight

/** Groups this chapter's highlights from other versions by version, parsing each version's verse starts. */
class GroupHighlightsByVersion(private val viewModel: StudyViewModel, private val book: Int, private val chapter: Int, private val version: String) {
    operator fun invoke(): Map<String, List<Highlight>> {
        // Highlights in the current version are dropped, and the rest are keyed by version.
        val hl = viewModel.user.chapterHighlights(book, chapter).filter { it.version != version }.groupBy { it.version }
        for (v in hl.keys) viewModel.verseStarts(v, book, chapter)   // one parse per version
        return hl
    }
}
