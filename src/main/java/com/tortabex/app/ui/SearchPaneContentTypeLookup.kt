package com.tortabex.app.ui

// Maps a list position to the content type of the item at that position.
class SearchPaneContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the returned type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
