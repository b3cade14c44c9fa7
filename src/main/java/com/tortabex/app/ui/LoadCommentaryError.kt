/*
 * Sets the view model's message to a translated error naming the commentary by its short name,
 * along with the exception's message. The extension function is the entry point.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.Commentaries

internal class LoadCommentaryError(private val viewModel: StudyViewModel, private val id: String, private val e: Throwable) {
    suspend fun run() {
                viewModel.message = tr("Couldn't open {0}: {1}", Commentaries.info(id).short, e.message)
            }
}

internal suspend fun StudyViewModel.showCommentaryError(id: String, e: Throwable) = LoadCommentaryError(this, id, e).run()
