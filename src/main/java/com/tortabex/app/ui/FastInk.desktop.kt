package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Desktop has no fast ink layer. */
val fastInkSupported: Boolean = false

/**
 * Draws nothing and never calls onChange, in line with fastInkSupported being false.
 */
@Composable
fun FastInkLayer(modifier: Modifier, onChange: (FastInk) -> Unit) {}
