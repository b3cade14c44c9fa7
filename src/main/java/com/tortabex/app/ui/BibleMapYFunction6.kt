package com.tortabex.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Wraps mapY as a function of latitude alone, reusing fixed cLat and k.
 */
class BibleMapYFunction6(
    private val drawScope: DrawScope,
    private val cLat: Float,
    private val k: Float,
) : (Float) -> Float {
    /**
     * mapY needs the DrawScope as receiver, so the call runs inside it.
     */
    override fun invoke(lat: Float): Float = with(drawScope) { mapY(cLat, k, lat) }
}
