package com.tortabex.app.ui

/** Reading done in one specific book, with its chapter count for context. */
data class BookReading(
    val book: Int,
    val name: String,
    val chaptersRead: Int,
    val chapters: Int,
    val seconds: Int,
)
