package com.tortabex.app.ui

// Maps a list position to the key of the item at that position.
class SearchPaneKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
