package com.tortabex.app.ui

/** A book/chapter/verse location, kept in back/forward history. */
data class Place(val book: Int, val chapter: Int, val verse: Int)
