/*
 * Draws one disabled sheet row for the code and name pair found at a given index of later.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

internal class ComingSoonRowContent(
    private val later: List<Pair<String, String>>,
    private val c: ColorScheme,
) {
    @Composable
    fun LazyItemScope.RowContent(i: Int) {
        val (code, name) = later[i]
        // The name is translated before it goes into the translated template, and the tag embeds
        // the code to identify this row.
        VersionSheetRow(c, code, tr("{0} · coming soon", tr(name)), tag = "comingSoon-$code", enabled = false) { }
    }
}
