package com.tortabex.app.ui

import androidx.compose.ui.geometry.Rect

/** A pane's frame, and how much it rounds. */
class Pane(val rect: Rect, val corner: Float)
