package com.tortabex.app.ui

/**
 * Maps any item to null, ignoring the argument entirely.
 */
internal object HighlightsListNullKey : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?) = null
}
