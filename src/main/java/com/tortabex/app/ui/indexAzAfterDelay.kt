/*
 * Waits four seconds, then runs azIndex, swallowing any exception it throws.
 */
package com.tortabex.app.ui

import kotlinx.coroutines.delay

suspend fun StudyViewModel.indexAzAfterDelay() {
    delay(4_000)
    runCatching { azIndex() }
}
