package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset

import com.tortabex.app.model.VerseTarget

/** A popped-up verse: the panel it belongs to, the verse itself, and where on screen the
 *  opening word was anchored. */
data class WordPop(val panel: Int, val target: VerseTarget, val anchor: Offset)
