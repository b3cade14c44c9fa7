package com.tortabex.app.ui

/** Tells the user that a scheduled backup could not be written. */
internal fun StudyViewModel.reportAutoBackupFailure(failure: Throwable) {
    // The throwable's message can be null and is passed on unchanged.
    message = tr("Automatic backup failed: {0}", failure.message)
}
