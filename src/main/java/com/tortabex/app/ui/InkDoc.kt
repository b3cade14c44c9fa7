package com.tortabex.app.ui

/** What ink is attached to: a whole chapter, or one verse within it. [verse] 0 = the chapter. */
data class InkDoc(val book: Int, val chapter: Int, val verse: Int = 0)
