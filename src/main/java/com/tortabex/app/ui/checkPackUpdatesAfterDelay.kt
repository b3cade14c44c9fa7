/*
 * Suspends eight seconds in the calling coroutine, then calls checkPackUpdates.
 */
package com.tortabex.app.ui

import kotlinx.coroutines.delay

suspend fun StudyViewModel.checkPackUpdatesAfterDelay() {
    delay(8_000)
    checkPackUpdates()
}
