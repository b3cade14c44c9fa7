/*
 * Composable lazy-list item that draws a full-width header for one book's group of search hits.
 * The text is the view model's label for the book index, a dash, then the number of hits. For
 * example, a list of 12 hits ends the label with "— 12".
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

internal class SearchBookHeader(
    private val vm: StudyViewModel,
    private val bookIndex: Int,
    private val hits: List<SearchHit>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
            // The background modifier comes before padding, so the shaded area also covers the
            // padding around the text.
            Text(
                "${vm.bookLabel(bookIndex)} — ${hits.size}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
    }
}
