package com.tortabex.app.ui

import com.tortabex.app.data.CommentaryName
import com.tortabex.app.data.CommentaryNames
import com.tortabex.app.data.CommentarySection

// Names marked in each paragraph of each commentary section, matched against the panel's KJV chapter;
// any failure yields no marks.
internal suspend fun StudyViewModel.loadCommentaryNameMarks(
    list: List<CommentarySection>,
    panel: PanelState,
): List<List<List<CommentaryName>>> =
    runCatching {
        // Chapter verses go in as (verse, text) pairs. The empty default leaves every section and
        // paragraph unmarked.
        CommentaryNames.marks(study, list, panel.book, panel.chapter, bible.books, text("KJV").chapter(panel.book, panel.chapter).map { it.verse to it.text })
    }.getOrDefault(emptyList())
