package com.tortabex.app.ui

/** Empty step; completes immediately. */
internal fun StudyViewModel.awaitSaves() {
    // Nothing to do.
}
