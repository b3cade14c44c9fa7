package com.tortabex.app.ui

/**
 * Which of the optional timeline rows are shown.
 * church defaults to false, so callers may pass only five flags.
 */
data class TimelineRows(
    val empires: Boolean, val rulers: Boolean, val prophets: Boolean,
    val world: Boolean, val everyone: Boolean, val church: Boolean = false,
)
