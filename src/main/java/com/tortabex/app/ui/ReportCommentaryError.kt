/*
 * Sets the view model's message to report a failed commentary open, naming it by its short title.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.Commentaries

internal fun StudyViewModel.reportCommentaryError(id: String, e: Throwable) {
    message = "Couldn't open ${Commentaries.info(id).short}: ${e.message}"
}
