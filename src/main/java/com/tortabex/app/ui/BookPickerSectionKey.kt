/*
 * Maps a grid index to the key of the section at that index.
 */
package com.tortabex.app.ui

internal class BookPickerSectionKey(
    private val key: (BookSection) -> Any,
    private val items: List<BookSection>,
) : Function1<Int, Any> {

    override fun invoke(it: Int): Any = key(items[it])
}
