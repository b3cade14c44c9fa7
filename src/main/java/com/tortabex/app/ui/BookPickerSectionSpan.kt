package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class BookPickerSectionSpan(
    private val span: LazyGridItemSpanScope.(BookSection) -> GridItemSpan,
    private val items: List<BookSection>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    /**
     * Looks up the section at index p2 and applies span with p1 as receiver.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
