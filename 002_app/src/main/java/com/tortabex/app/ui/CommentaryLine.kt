package com.tortabex.app.ui

/** One line of commentary text, placed by section and paragraph. */
private data class CommentaryLine(val section: Int, val para: Int, val text: String)
