package com.tortabex.app.ui

import com.tortabex.app.data.Commentaries
import com.tortabex.app.data.CommentarySection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The selected commentary for a chapter. "mhcc" comes from the study repository; the rest
// come from Commentaries and are only read when they are available on this device.
//
// On failure it returns an empty list rather than throwing, after reporting the error on
// the main thread.
internal suspend fun StudyViewModel.loadCommentary(id: String, book: Int, chapter: Int): List<CommentarySection> =
    withContext(Dispatchers.IO) {
        // "mhcc" skips the availability check and the error handling below; a failure there is
        // thrown to the caller.
        if (id == "mhcc") return@withContext study.commentary(book, chapter)
        if (!Commentaries.available(ctx, id)) return@withContext emptyList()
        runCatching { Commentaries.chapter(ctx, id, book, chapter) }.getOrElse { e ->
            println("Commentaries: couldn't open $id: $e")
            // The error is shown from the main dispatcher, and the caller still gets an empty
            // list.
            withContext(Dispatchers.Main) { showCommentaryError(id, e) }
            emptyList()
        }
    }
