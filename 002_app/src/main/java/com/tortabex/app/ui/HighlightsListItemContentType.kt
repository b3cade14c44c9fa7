package com.tortabex.app.ui

internal class HighlightsListItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Turns an index into that item's content type, which may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
