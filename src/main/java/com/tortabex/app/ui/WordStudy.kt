package com.tortabex.app.ui

/** A request to show a word study: which Strong's number, how it read in which version, and
 *  (optionally) the exact word you tapped and where it sits in the chapter. */
data class WordStudy(val strong: String, val version: String, val word: String? = null, val verseId: Int = 0)
