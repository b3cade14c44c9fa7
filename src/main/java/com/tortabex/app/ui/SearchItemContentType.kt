/*
 * Maps a list index to the content type of the item there.
 */
package com.tortabex.app.ui

class SearchItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
