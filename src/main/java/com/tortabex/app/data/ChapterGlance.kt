package com.tortabex.app.data

/** A chapter at a glance: its key verse number, a title and a short summary. */
data class ChapterGlance(val keyVerse: Int, val title: String, val summary: String)
