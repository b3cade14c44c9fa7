package com.tortabex.app.data

/** Lines or outlined regions; [line] tells which. */
class PlaceShape(val line: Boolean, val parts: List<FloatArray>)
