package com.tortabex.app.data

/** A labelled background text with link spans. */
data class Background(
    val label: String,
    val text: String,
    val links: List<Pair<Int, Int>>,  // (start, end) spans in text
)
