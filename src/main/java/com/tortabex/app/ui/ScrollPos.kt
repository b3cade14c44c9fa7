package com.tortabex.app.ui

/** A scroll position kept across a panel leaving the screen: the verse at the top, and how far into it. */
data class ScrollPos(val verse: Int, val offset: Float)
