/*
 * Draws a full-width heading row that names one book and gives its number of search hits, shaded
 * as a raised strip. The constructor fixes the view model, book index and hit list. Calling the
 * instance with a lazy item scope draws the row.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortabex.app.model.SearchHit

internal class SearchHitsHeader(
    private val vm: StudyViewModel,
    private val bookIndex: Int,
    private val hits: List<SearchHit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val bookName = vm.bookLabel(bookIndex)
        // The count is just the list size, so an empty hit list still draws a heading with zero.
        Text(
            tr("{0} — {1}", bookName, hits.size),
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
