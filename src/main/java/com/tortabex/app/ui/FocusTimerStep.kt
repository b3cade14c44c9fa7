/*
 * Polls every second until the deadline passes or the scope stops, then ends focus only if that
 * deadline is still current.
 */
package com.tortabex.app.ui

import com.tortabex.app.platform.nowMillis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.focusTimerStep(viewModel: StudyViewModel, until: Long) {
    while (isActive && nowMillis() < until) delay(1000)
    if (viewModel.focusUntil == until) viewModel.endFocus(true)
}
