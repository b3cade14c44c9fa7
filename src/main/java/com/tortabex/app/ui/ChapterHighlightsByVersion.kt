package com.tortabex.app.ui

import com.tortabex.app.data.Passage
import com.tortabex.app.model.Highlight

/**
 * Highlights in chapter [ch] of [p]'s book, grouped by the version they were
 * made on. Verse starts are resolved for each of those versions on the way.
 */
internal fun StudyViewModel.chapterHighlightsByVersion(p: Passage, ch: Int): Map<String, List<Highlight>> {
    val chapter = user.chapterHighlights(p.book, ch)
    // onEach returns the grouped map unchanged; verseStarts runs once per version, result
    // discarded.
    return chapter.groupBy { it.version }.onEach { (version, _) ->
        verseStarts(version, p.book, ch)
    }
}
