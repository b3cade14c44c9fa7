package com.tortabex.app.data

/** A labelled group of verse ids, such as one meaning of a topic. */
data class SmartGroup(val label: String, val ids: List<Int>)
