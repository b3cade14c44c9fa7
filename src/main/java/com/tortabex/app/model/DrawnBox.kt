/*
 * Text box drawn on a chapter canvas at x, y with width w and default styling.
 */
package com.tortabex.app.model

data class DrawnBox(
    val x: Float, val y: Float, val w: Float, val text: String,
    val size: Float = 20f, val color: Int = 0xFF222222.toInt(), val background: Int = 0,
) : Drawn
