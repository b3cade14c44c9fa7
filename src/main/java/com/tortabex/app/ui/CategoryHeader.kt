package com.tortabex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tortabex.app.data.AzCategory

/**
 * Heading of the A to Z listing, naming the category when one is chosen.
 */
@Composable
fun CategoryHeader(category: AzCategory?, itemScope: LazyItemScope) {
    // A null category means none is chosen, so the title shows no label.
    val title = if (category == null) tr("A to Z") else tr("{0}, A to Z", category.label)
    Heading(title)
}
