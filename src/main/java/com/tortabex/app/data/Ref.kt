package com.tortabex.app.data

/** A parsed reference; [verse] is null when only a chapter is named. */
data class Ref(val book: Int, val chapter: Int, val verse: Int?)
