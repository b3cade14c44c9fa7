package com.tortabex.app.model

/**
 * A highlight shown over the verse range fromVerse..toVerse.
 */
data class CrossHighlight(val source: Highlight, val fromVerse: Int, val toVerse: Int)
