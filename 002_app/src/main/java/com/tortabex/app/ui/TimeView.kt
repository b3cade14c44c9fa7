package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The timeline viewport: a horizontal pan/zoom over years, plus the vertical scroll
 * for the tracks below.
 */
class TimeView {
    /** Year at the left edge of the strip. */
    var left by mutableStateOf(-1000f)
    /** Pixels per year. */
    var perYear by mutableStateOf(2f)
    /** Strip width, set by the layout. */
    var width by mutableStateOf(0f)
    /** The tracks' total height. */
    var rowsHeight by mutableStateOf(0f)
    /** Vertical scroll of the tracks. */
    var scroll by mutableStateOf(0f)
    var maxScroll by mutableStateOf(0f)
    /** Set once [show] has fitted a span to the strip. */
    var placed by mutableStateOf(false)
    var scrolled by mutableStateOf(false)

    fun x(year: Float) = (year - left) * perYear
    fun yearAt(x: Float) = left + x / perYear

    /** Zoom by [factor], keeping the year under [focusX] fixed. */
    fun zoom(focusX: Float, factor: Float) {
        // Read the year before rescaling so it stays under the focus: left -1000, 2 px/year,
        // focusX 100 gives year -950; at 4 px/year left becomes -975.
        val y = yearAt(focusX)
        perYear = (perYear * factor).coerceIn(minPer(), maxPer())
        left = y - focusX / perYear
        clamp()
    }

    /** Fit a span of years: set the zoom so it fills the strip, then centre it. */
    fun show(from: Float, to: Float) {
        // Until the layout sets a width nothing is fitted, and placed stays false.
        if (width <= 0f) return
        // Spans under 20 years are treated as 20.
        perYear = (width / maxOf(to - from, 20f)).coerceIn(minPer(), maxPer())
        left = (from + to) / 2 - width / 2 / perYear
        clamp()
        placed = true
    }

    /** Slide the strip so [year] sits at the centre. */
    fun centre(year: Float) {
        left = year - width / 2 / perYear
        clamp()
    }

    fun pan(dx: Float) {
        left -= dx / perYear
        clamp()
    }

    fun scrollBy(dy: Float) {
        scroll = (scroll + dy).coerceIn(0f, maxScroll)
        if (dy != 0f) scrolled = true
    }

    // Zoom limits: 4249 years across the strip at the widest, 12 years at the closest.
    private fun minPer() = if (width > 0f) width / 4249f else 0.01f
    private fun maxPer() = if (width > 0f) width / 12f else 100f

    private fun clamp() {
        val span = width / perYear
        // The right edge never passes year 150; maxOf keeps the bounds ordered if the span exceeds
        // 4249 years.
        left = left.coerceIn(-4099f,
            maxOf(-4099f, 150 - span))
    }
}
