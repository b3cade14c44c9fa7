package com.tortabex.app.data

/** A saved reading place. */
data class LastRead(val book: Int, val chapter: Int, val verse: Int, val at: Long, val device: String?)
