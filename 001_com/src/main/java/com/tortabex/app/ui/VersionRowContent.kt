package com.tortabex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

import com.tortabex.app.data.BibleVersion
import com.tortabex.app.data.Usage

internal class VersionRowContent(
    private val mine: List<BibleVersion>,
    private val panel: PanelState,
    private val vm: StudyViewModel,
    private val onDismiss: () -> Unit,
    private val index: Int,
    private val c: ColorScheme,
) {
    @Composable
    fun LazyItemScope.RowContent(i: Int) {
        val v = mine[i]
        VersionSheetRow(
            c, v.code, v.name,
            tag = "version-${v.code}",
            selected = v.code == panel.version,
        ) {
            // Only a change of version is logged; tapping the current one still closes the sheet
            // and sets it. "level" becomes "none" when ReadingLevel.of returns null.
            if (v.code != panel.version) Usage.event("Bible version chosen", mapOf("version" to v.code, "from" to panel.version, "online" to vm.isOnline(v.code), "level" to (ReadingLevel.of(v.code)?.name?.lowercase() ?: "none")))
            onDismiss()
            vm.setVersion(index, v.code) }
    }
}
