package com.tortabex.app.ui

import com.tortabex.app.data.MapLine

import kotlin.comparisons.compareValues

// Orders lines that are in focus before the ones that are not.
class MapLineFocusComparator(
    private val focused: Boolean,
    private val focus: Set<String>,
) : Comparator<MapLine> {
    /**
     * compareValues puts false before true, so negating the in-focus flag sorts focused lines
     * first; equal flags tie.
     */
    override fun compare(a: MapLine, b: MapLine): Int =
        compareValues(
            !inFocus(focused, focus, a.label),
            !inFocus(focused, focus, b.label),
        )
}
