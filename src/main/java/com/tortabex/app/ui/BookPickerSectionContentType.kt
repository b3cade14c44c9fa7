/*
 * Maps a grid index to the content type of the section at that index.
 */
package com.tortabex.app.ui

internal class BookPickerSectionContentType(
    private val contentType: (BookSection) -> Any?,
    private val items: List<BookSection>,
) : Function1<Int, Any?> {

    override fun invoke(it: Int): Any? = contentType(items[it])
}
