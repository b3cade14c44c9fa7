package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The writing tray's Layers icon, described as "Layers · {name}" when a layer is active. */
@Composable
private fun LayersIcon(vm: StudyViewModel) {
    val active = vm.activeLayer()
    // No active layer gives plain "Layers"; otherwise the layer's shown name follows the dot.
    val sub = active?.let { tr("Layers · {0}", it.shown) } ?: tr("Layers")
    Icon(Icons.Filled.Layers, contentDescription = sub)
}
