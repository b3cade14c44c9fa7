/*
 * A straight ink segment from (x0, y0) to (x1, y1), with its width and color.
 */
package com.tortabex.app.ui

internal class InkSegment(
    val x0: Float,
    val y0: Float,
    val x1: Float,
    val y1: Float,
    val width: Float,
    val color: Int,
)
