package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.tortabex.app.model.Verse

internal class BookPickerVerseSpan(
    private val span: LazyGridItemSpanScope.(Verse) -> GridItemSpan,
    private val items: List<Verse>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    /**
     * Looks up the verse at index p2 and applies span with p1 as receiver.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
