/*
 * Suspends ten seconds in the calling coroutine, then calls checkNewVersion.
 */
package com.tortabex.app.ui

import kotlinx.coroutines.delay

suspend fun StudyViewModel.checkNewVersionAfterDelay() {
    delay(10_000)
    checkNewVersion()
}
