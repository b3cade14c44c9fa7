/*
 * Adapts a per-item content type function to index-based lookup over items.
 */
package com.tortabex.app.ui

private class BookPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
