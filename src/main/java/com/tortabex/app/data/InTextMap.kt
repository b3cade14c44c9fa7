package com.tortabex.app.data

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A verse's in-text map: the places to highlight, the caption and the view (if any).
 */
@StabilityInferred(parameters = 0)
data class InTextMap(val verse: Int, val focus: Set<String>, val caption: String, val view: List<Float>?)
