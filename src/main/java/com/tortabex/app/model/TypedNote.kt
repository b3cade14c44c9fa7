package com.tortabex.app.model

// A keyboard-typed note attached to one verse — or to a contiguous range of verses.
// [verse] = first verse, [endVerse] = last verse (equal for a single-verse note).
data class TypedNote(
    val verse: Int,
    val endVerse: Int,          // last verse of the range; == verse for a single verse
    val text: String,
)
