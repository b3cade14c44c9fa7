package com.tortabex.app.ui

import androidx.compose.ui.graphics.Color

/** The colours of a card. */
internal class CardColors(
    val fill: Color,
    val edge: Color,
    val label: Color,
    val ink: Color,
    val link: Color,
)
