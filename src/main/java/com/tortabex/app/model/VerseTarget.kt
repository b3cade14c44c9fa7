package com.tortabex.app.model

// A place in the text to jump to.
// word = -1 → no particular word is targeted.
data class VerseTarget(
    val book: Int, val chapter: Int, val verse: Int, val word: Int = -1,
)
