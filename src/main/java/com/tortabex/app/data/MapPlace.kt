package com.tortabex.app.data

/** A named point on a map; the points of a region have no name. */
data class MapPlace(val name: String, val lat: Float, val lon: Float)
