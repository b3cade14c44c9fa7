package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max

/**
 * Where the timeline is looking: the visible year range, the zoom and the vertical scroll.
 * [placed] is set once [show] has fitted a span into a measured viewport. [end] is the last
 * year the timeline reaches.
 */
class TimeView {
    /** Year at the left edge of the strip. */
    var left by mutableStateOf(-1000f)
    var perYear by mutableStateOf(2f)   // pixels per year
    var width by mutableStateOf(0f)     // viewport px
    var rowsHeight by mutableStateOf(0f) // total height of the laid-out rows
    var scroll by mutableStateOf(0f)    // vertical scroll, px
    var maxScroll by mutableStateOf(0f) // last measured vertical overflow
    var placed by mutableStateOf(false)
    /** True once the rows have been scrolled vertically. */
    var scrolled by mutableStateOf(false)
    var end by mutableStateOf(150f)

    fun x(year: Float) = (year - left) * perYear
    fun yearAt(x: Float) = left + x / perYear

    /** Zoom by [factor], keeping the year under [focusX] fixed. */
    fun zoom(focusX: Float, factor: Float) {
        // Read the year before rescaling so it stays under the focus: left -1000, 2 px/year,
        // focusX 100 gives year -950; at 4 px/year left becomes -975.
        val anchor = yearAt(focusX)
        perYear = (perYear * factor).coerceIn(minPer(), maxPer())
        // This uses the new perYear, so the year under focusX stays put.
        left = anchor - focusX / perYear
        clamp()
    }

    /** Show a year span, centred, fit to the viewport; mark placed. */
    fun show(from: Float, to: Float) {
        // Before the viewport is measured, nothing moves and placed stays false.
        if (width <= 0f) return
        // A 20-year minimum span caps the zoom; width 1000 over 100 years gives 10 px per year.
        perYear = (width / max(to - from, 20f)).coerceIn(minPer(), maxPer())
        left = (from + to) / 2 - (width / 2) / perYear
        clamp()
        placed = true
    }

    /** Pan so the current view centres on a year. */
    fun centre(year: Float) {
        left = year - (width / 2) / perYear
        clamp()
    }

    fun pan(dx: Float) { left -= dx / perYear; clamp() }

    /** Move the end year and re-clamp zoom and position; nothing happens if it is unchanged. */
    fun endAt(to: Float) {
        if (to == end) return
        end = to
        perYear = perYear.coerceIn(minPer(), maxPer())
        clamp()
    }

    /** Scroll the stacked rows vertically, clamped to what actually overflows. */
    fun scrollBy(dy: Float) {
        scroll = (scroll + dy).coerceIn(0f, maxScroll)
        if (dy != 0f) scrolled = true
    }

    /**
     * The lowest zoom fits the whole span from -4199 to end in the viewport; 0.01 is only a
     * fallback before measuring.
     */
    private fun minPer() = if (width > 0f) width / (end - -4199) else 0.01f
    private fun maxPer() = if (width > 0f) width / 12f else 100f

    /** Keep the view inside the timeline, from year -4199 to [end]. */
    private fun clamp() {
        val span = width / perYear
        // When the view is wider than the timeline, the upper bound drops to -4199, pinning left
        // there.
        left = left.coerceIn(-4199f, max(-4199f, end - span))
    }
}
