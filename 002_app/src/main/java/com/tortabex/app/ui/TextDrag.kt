package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import com.tortabex.app.model.MarginText

/**
 * current starts as original; original is a val, so the starting value stays available.
 */
private class TextDrag(val page: PlacedPage, val original: MarginText, val resize: Boolean, val start: Offset) { var current: MarginText = original }
