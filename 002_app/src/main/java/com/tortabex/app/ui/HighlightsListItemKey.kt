package com.tortabex.app.ui

internal class HighlightsListItemKey(
    private val keySelector: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Turns an index into a key; index must lie within items.
     */
    override operator fun invoke(index: Int): Any {
        return keySelector(items[index])
    }
}
