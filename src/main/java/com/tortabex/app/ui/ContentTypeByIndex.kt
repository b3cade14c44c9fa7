/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.tortabex.app.ui

private class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
