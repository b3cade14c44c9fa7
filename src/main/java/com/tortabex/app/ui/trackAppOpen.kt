/*
 * Waits three seconds, logs one app-opened event with install, screen and Bible details, then
 * watches the study kinds across open tabs until the coroutine is cancelled.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.snapshotFlow
import com.tortabex.app.data.Usage
import com.tortabex.app.model.Sketch
import kotlinx.coroutines.delay

suspend fun StudyViewModel.trackAppOpen() {
    delay(3_000)
    Usage.event("App opened", mapOf(
        "new_install" to newInstall,
        "screen" to (when (widthClass) {
            WidthClass.COMPACT -> "phone"
            WidthClass.MEDIUM -> "small tablet"
            WidthClass.EXPANDED -> "tablet"
        }),
        "bible" to (panels.firstOrNull { !Sketch.isSketch(it.book) }?.version ?: lastBibleVersion)
    ))
    // Report each study kind that newly appears across the open tabs.
    var before: Set<PaneKind>? = null
    // The first snapshot only sets before, so kinds already open at launch are never reported.
    snapshotFlow { tabs.flatMapTo(HashSet()) { it.studies } }.collect { now ->
        before?.let { (now - it).forEach { k -> Usage.feature(k.labelEn) } }
        before = now
    }
}
