package com.tortabex.app.ui

import androidx.compose.ui.text.AnnotatedString

/** A card's finished text, plus where each verse sits in it. */
class CardText(
    val text: AnnotatedString,
    /** Where the passage header ends in [text]. */
    val headerEnd: Int,
    // card offsets of this passage's verses
    val verses: List<CardVerse>,
) {
    /** The verse behind a tap, if the tap landed on one. */
    fun verseAt(offset: Int): CardVerse? =
        verses.firstOrNull { offset >= it.cardStart && offset <= it.cardEnd }
}
