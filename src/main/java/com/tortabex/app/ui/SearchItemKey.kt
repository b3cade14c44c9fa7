/*
 * Maps a list index to the key of the item there.
 */
package com.tortabex.app.ui

class SearchItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
