package com.tortabex.app.ui

// Per-index content type of the lookup list, taken from the item at that index.
internal class LookupItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items; out of range it throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
