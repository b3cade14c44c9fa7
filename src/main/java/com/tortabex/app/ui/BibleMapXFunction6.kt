package com.tortabex.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Wraps mapX as a function of longitude alone, reusing fixed cLon and kx.
 */
class BibleMapXFunction6(
    private val drawScope: DrawScope,
    private val cLon: Float,
    private val kx: Float,
) : (Float) -> Float {
    /**
     * mapX needs the DrawScope as receiver, so the call runs inside it.
     */
    override fun invoke(lon: Float): Float = with(drawScope) { mapX(cLon, kx, lon) }
}
