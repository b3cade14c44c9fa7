package com.tortabex.app.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/** The rendered form of one stroke: its path pieces with their widths and its bounds.
 *  [points]/[source] hold the laid-out points and the points they were laid out from. */
class StrokeRender(
    val pieces: List<Pair<Path, Float>>,
    val bounds: Rect,
    val points: FloatArray,
    val source: FloatArray,
)
