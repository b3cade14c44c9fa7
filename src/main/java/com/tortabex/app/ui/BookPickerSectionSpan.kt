package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class BookPickerSectionSpan(
    private val span: LazyGridItemSpanScope.(BookSection) -> GridItemSpan,
    private val items: List<BookSection>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    /**
     * Looks up the section at index gridIndex and applies span with gridScope as receiver.
     */
    override fun invoke(gridScope: LazyGridItemSpanScope, gridIndex: Int): GridItemSpan = span(gridScope, items[gridIndex])
}
