package com.tortabex.app.model

/** The part of one verse a highlight covers: character offsets [start] until [end] of its text. */
data class HighlightEntry(val verse: Int, val start: Int, val end: Int)
