/*
 * Composable grid item that shows label through SectionLabel and ignores the item scope it
 * receives.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class BookPickerSectionItem(
    private val label: String,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        SectionLabel(label)
    }
}
