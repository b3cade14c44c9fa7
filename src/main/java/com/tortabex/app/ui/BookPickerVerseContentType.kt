/*
 * Maps a grid index to the content type of the verse at that index.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Verse

internal class BookPickerVerseContentType(
    private val contentType: (Verse) -> Any?,
    private val items: List<Verse>,
) : Function1<Int, Any?> {

    override fun invoke(it: Int): Any? = contentType(items[it])
}
