package com.tortabex.app.ui

/** The new version has been fetched; mark it as ready. */
suspend fun finishUpdateApp(viewModel: StudyViewModel) {
    // Fetching is over, so the in-progress flag is cleared first.
    viewModel.newVersionGetting = false
    viewModel.newVersionReady = true
}
