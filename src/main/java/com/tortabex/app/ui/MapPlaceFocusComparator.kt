package com.tortabex.app.ui

import com.tortabex.app.data.MapPlace

import kotlin.comparisons.compareValues

// Orders places outside both the focus and the route after all others.
class MapPlaceFocusComparator(
    private val focused: Boolean,
    private val focus: Set<String>,
    private val routePlaces: Set<String>,
) : Comparator<MapPlace> {
    override fun compare(a: MapPlace, b: MapPlace): Int {
        // With focus off every place scores 0, so all pairs tie; being in focus or on the route
        // keeps a place undimmed.
        val aDim = if (!focused) 0 else if (a.name !in focus && a.name !in routePlaces) 1 else 0
        val bDim = if (!focused) 0 else if (b.name !in focus && b.name !in routePlaces) 1 else 0
        return compareValues(aDim, bDim)
    }
}
