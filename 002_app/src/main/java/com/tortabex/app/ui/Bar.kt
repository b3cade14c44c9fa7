package com.tortabex.app.ui

import com.tortabex.app.data.Era
import com.tortabex.app.data.GenPerson

/** One bar on the timeline, with its span and placement. */
internal class Bar(
    val label: String,
    val from: Int,
    val to: Int,
    val y: Float,
    val look: Look,
    val person: GenPerson? = null,
    val era: Era? = null,
    val parentY: Float? = null,
    val open: Boolean = false,
    var nextFrom: Int? = null,
)
