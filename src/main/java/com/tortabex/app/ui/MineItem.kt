package com.tortabex.app.ui

import com.tortabex.app.model.Bookmark
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.Sketch

/** One thing of yours (a bookmark, a coloured word, a note on a verse,
 *  a text box, or a whole page of writing). */
internal class MineItem(
    val kind: MineList,
    val key: String,
    val book: Int,
    val chapter: Int,
    val verse: Int,
    val endVerse: Int,
    val text: String,
    val time: Long,
    val color: Int? = null,
    val layer: Long? = null,
    val tagKey: String? = null,
    val bookmark: Bookmark? = null,
    val highlight: Highlight? = null,
    /** The sketch page this item stands for, if it is one. */
    val sketch: Sketch? = null,
    /** Whether the item carries a typed note. */
    val typedNote: Boolean = false,
)
