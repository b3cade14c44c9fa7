package com.tortabex.app.data

/** A route or the outline of a region on a map, with the colour it is drawn in. */
data class MapLine(val label: String, val color: String, val points: List<MapPlace>)
