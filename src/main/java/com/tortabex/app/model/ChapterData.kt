package com.tortabex.app.model

// ---------- Reader content ----------

data class ChapterData(
    val version: String, val book: Int, val chapter: Int,
    val verses: List<Verse>,
    val headings: List<Heading> = emptyList(),
)
