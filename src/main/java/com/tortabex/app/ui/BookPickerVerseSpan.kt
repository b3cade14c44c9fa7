package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.tortabex.app.model.Verse

internal class BookPickerVerseSpan(
    private val span: LazyGridItemSpanScope.(Verse) -> GridItemSpan,
    private val items: List<Verse>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    /**
     * Looks up the verse at index gridIndex and applies span with gridScope as receiver.
     */
    override fun invoke(gridScope: LazyGridItemSpanScope, gridIndex: Int): GridItemSpan = span(gridScope, items[gridIndex])
}
