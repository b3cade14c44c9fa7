package com.tortabex.app.ui

import com.tortabex.app.data.Commentaries
import com.tortabex.app.data.CommentarySection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The commentary sections for a chapter of the preferred commentary.
 *
 * "mhcc" comes from the study text; every other commentary is loaded
 * through `Commentaries.chapter`. A broken dataset is logged, reported
 * to the user, and degrades to "no notes".
 */
internal suspend fun StudyViewModel.loadCommentary(
    id: String, book: Int, chapter: Int
): List<CommentarySection> =
    if (id == "mhcc") study.commentary(book, chapter)
    else runCatching { Commentaries.chapter(ctx, id, book, chapter) }
        .onFailure { println("Commentaries: couldn't open $id: $it") }
        .getOrElse {
            // The message is set on the Main dispatcher; errors from the mhcc branch aren't caught
            // here and propagate.
            withContext(Dispatchers.Main) { reportCommentaryError(id, it) }
            // Callers see no notes rather than an exception.
            emptyList()
        }
