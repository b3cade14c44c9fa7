/*
 * Calls retryOnline first, then resumeWaitingUpdates, on the view model.
 */
package com.tortabex.app.ui

fun StudyViewModel.retryAndResumeUpdates() {
    retryOnline()
    resumeWaitingUpdates()
}
