/*
 * Stroke drawn on a chapter canvas as a list of x, y point pairs, with color and width.
 */
package com.tortabex.app.model

data class DrawnLine(val points: List<Pair<Float, Float>>, val color: Int = 0xFF6D4C41.toInt(),
                     val width: Float = 3f) : Drawn
