package com.tortabex.app.ui

/**
 * Tap matching in verseAt treats both cardStart and cardEnd as inclusive.
 */
data class CardVerse(
    val id: Int,
    val cardStart: Int,
    val cardEnd: Int,
    /** Where the verse starts in its own chapter's text. */
    val chapterStart: Int,
    val text: String,
)
