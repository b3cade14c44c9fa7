package com.tortabex.app.ui

import kotlin.Pair

/**
 * Laid-out timeline: bars, headings each paired with a float, and height.
 */
private class TimelineLayout(
    val bars: List<Bar>,
    val heads: List<Pair<String, Float>>,
    val height: Float,
    val familyY: Float,
    val familyEnd: Float,
)
