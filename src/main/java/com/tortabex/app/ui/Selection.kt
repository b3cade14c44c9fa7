package com.tortabex.app.ui

/** A multi-verse selection: its translation, chapter, selected ids and
 *  optional style. */
data class Selection(
    val version: String,
    val book: Int, val chapter: Int,
    val ids: Set<Long>,
    val style: String? = null,
) {
    /**
     * Style must match as well; a null style matches only a layout whose style is null.
     */
    fun isOn(layout: ChapterLayout) =
        layout.version == version && layout.book == book && layout.chapter == chapter && layout.style == style
}
