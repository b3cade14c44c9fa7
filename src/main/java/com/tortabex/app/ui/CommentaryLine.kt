package com.tortabex.app.ui

/** One line of commentary text, placed by section and paragraph. */
internal data class CommentaryLine(val section: Int, val para: Int, val text: String)
