package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset

/**
 * A stroke a fast ink layer has drawn itself, handed on once the pen lifts so the page keeps it:
 * its points, in the layer's pixels.
 */
class FastInk(val points: List<Offset>)
