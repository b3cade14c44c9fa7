/*
 * Groups seven Compose colors into one palette value for intro screens.
 */
package com.tortabex.app.ui

import androidx.compose.ui.graphics.Color

internal class IntroColors(
    val ground: Color,
    val text: Color,
    val soft: Color,
    val accent: Color,
    val onAccent: Color,
    val card: Color,
    val dotOff: Color,
)
