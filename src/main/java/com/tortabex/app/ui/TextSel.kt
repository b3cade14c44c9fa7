package com.tortabex.app.ui

import com.tortabex.app.model.Highlight

/**
 * A text selection in a chapter: the [anchor] range it started from, the current
 * [start]..[end] offsets, and the highlight it belongs to, if any.
 */
data class TextSel(
    val layout: ChapterLayout,
    val anchor: IntRange,
    val start: Int,
    val end: Int,
    val highlight: Highlight? = null,
)
