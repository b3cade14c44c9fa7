package com.tortabex.app.ui

// Per-index item key of the lookup list, taken from the item at that index.
internal class LookupItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items, and each key must differ per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
