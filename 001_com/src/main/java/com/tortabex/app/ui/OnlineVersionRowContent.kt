package com.tortabex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

import com.tortabex.app.data.Usage
import com.tortabex.app.data.YouVersion

internal class OnlineVersionRowContent(
    private val shown: List<YouVersion.Info>,
    private val panel: PanelState,
    private val onDismiss: () -> Unit,
    private val vm: StudyViewModel,
    private val index: Int,
    private val c: ColorScheme,
) {
    @Composable
    fun LazyItemScope.RowContent(i: Int) {
        val info = shown[i]
        VersionSheetRow(c, info.code, tr("Online · tap to add"), tag = "addOnline-${info.code}") {
            // Each row here adds a new online version, so "online" and "added" are always true;
            // "from" records the version shown before the tap.
            Usage.event("Bible version chosen", mapOf("version" to info.code, "from" to panel.version, "online" to true, "added" to true, "level" to (ReadingLevel.of(info.code)?.name?.lowercase() ?: "none")))
            onDismiss()
            vm.addOnlineBible(info, index) }
    }
}
