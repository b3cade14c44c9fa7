/*
 * Maps a grid index to the key of the verse at that index.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Verse

internal class BookPickerVerseKey(
    private val key: (Verse) -> Any,
    private val items: List<Verse>,
) : Function1<Int, Any> {

    override fun invoke(it: Int): Any = key(items[it])
}
