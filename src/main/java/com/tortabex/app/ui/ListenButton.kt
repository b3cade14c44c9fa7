/*
 * Shows a speaker button for one panel that asks the view model to read that panel's chapter
 * aloud, and shows a stop button while that panel is the one listening.
 */
package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The reading bar's speaker: reads panel [index]'s chapter aloud, and stops it. */
@Composable
internal fun ListenButton(vm: StudyViewModel, index: Int) {
    val on = vm.listening == index
    IconButton(onClick = { if (on) vm.stopListening() else vm.listen(index) }) {
        Icon(if (on) Icons.Filled.Stop else Icons.AutoMirrored.Filled.VolumeUp,
            if (on) tr("Stop reading aloud") else tr("Listen"), tint = vm.pageTheme.chromeInk)
    }
}
