package com.tortabex.app.data

/** A commentary entry: the verse range it covers and its text. */
data class CommentarySection(val start: Int, val end: Int, val body: String)
