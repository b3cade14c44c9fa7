/*
 * Adapts a per-item key function to index-based lookup over items.
 */
package com.tortabex.app.ui

private class BookmarkItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
