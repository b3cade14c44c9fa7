package com.tortabex.app.ui

/** Which of the optional timeline rows are shown. */
private data class TimelineRows(
    val empires: Boolean,
    val rulers: Boolean,
    val prophets: Boolean,
    val world: Boolean,
    val everyone: Boolean,
)
