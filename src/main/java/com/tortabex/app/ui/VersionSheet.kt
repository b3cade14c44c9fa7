/*
 * Shows a dialog for choosing which Bible version one reading panel uses. Its list holds a
 * heading, one row per version in BibleRepository.ALL, and then each entry of versionSheetSections
 * as its own item, each given the same view model, panel, index and dismiss callback. Rows come
 * from VersionRowContent and are drawn by VersionSheetRow. Tapping a row records a usage event
 * when the version changes, closes the sheet and then tells the view model to switch panel index
 * to that version.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.BibleVersion
import com.tortabex.app.data.Usage

/**
 * The sections the sheet shows after the versions on this device, each drawn as one item of its
 * list with the sheet's panel: the online versions that can be added
 * (their rows are [OnlineVersionRowContent]) and those coming soon ([ComingSoonRowContent]).
 */
internal val versionSheetSections: List<@Composable LazyItemScope.(StudyViewModel, PanelState, Int, () -> Unit) -> Unit> = listOf(
    onlineVersionRows,
    comingSoonRows,
)

/** The Bible versions to read panel [index] ([panel]) in; choosing one switches the panel to it. */
@Composable
internal fun VersionSheet(vm: StudyViewModel, panel: PanelState, index: Int, onDismiss: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // Read once for the life of the sheet. The same list sets the row count and supplies each
    // row's key and content.
    val mine = remember { BibleRepository.ALL }
    // Rebuilt when the panel changes, so the tick and the event's "from" value follow the panel's
    // current version.
    val rows = remember(mine, panel) { VersionRowContent(mine, panel, vm, onDismiss, index, c) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(Modifier.widthIn(max = 480.dp).heightIn(max = 640.dp), RoundedCornerShape(16.dp)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Bible versions"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("Close")) }
                }
                HorizontalDivider()
                LazyColumn(Modifier.padding(vertical = 8.dp)) {
                    item("mine") { SheetHeading(tr("On this device")) }
                    // Each key is "v" plus the version code, which keeps it apart from "mine" and
                    // the "section" keys. Two versions sharing a code would give the same key
                    // twice, which the list does not accept.
                    items(mine.size, key = { "v" + mine[it].code }) { i -> with(rows) { RowContent(i) } }
                    // Section keys come from position, so "section0" is the first entry of
                    // versionSheetSections.
                    versionSheetSections.forEachIndexed { k, section ->
                        item("section$k") { section(vm, panel, index, onDismiss) }
                    }
                }
            }
        }
    }
}

/**
 * Holds what every row needs, so the item lambda only has to pass the row's index into mine.
 */
private class VersionRowContent(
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
            // Logged only when a different version is picked; tapping the version already being
            // read just closes the sheet. "level" is the reading level's name in lower case, or
            // "none" when ReadingLevel.of finds no level.
            if (v.code != panel.version) Usage.event("Bible version chosen", mapOf("version" to v.code, "from" to panel.version, "online" to vm.isOnline(v.code), "level" to (ReadingLevel.of(v.code)?.name?.lowercase() ?: "none")))
            onDismiss()
            vm.setVersion(index, v.code) }
    }
}

@Composable
internal fun SheetHeading(text: String) {
    Text(text, Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp), style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary)
}

/**
 * One version in the sheet: its code, [label] and how hard it reads; the one being read is ticked,
 * and one that can't be chosen yet is dimmed. [tag] names the row for tests.
 */
@Composable
internal fun VersionSheetRow(
    c: ColorScheme,
    code: String,
    label: String,
    tag: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the whole row, padding included, takes the tap. A disabled
    // row ignores taps and is drawn at half opacity.
    Row(
        Modifier.fillMaxWidth().testTag(tag).clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A minimum width stops short codes from pulling their labels left, so the labels line up.
        Text(code, Modifier.widthIn(min = 64.dp), color = c.primary, fontWeight = FontWeight.SemiBold)
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge, color = c.onSurface)
            // The reading-level line appears only when ReadingLevel.of has a level for this code.
            ReadingLevel.of(code)?.let { level ->
                Text(tr(level.label), style = MaterialTheme.typography.labelSmall, color = c.onSurfaceVariant)
            }
        }
        if (selected) Icon(Icons.Filled.Check, tr("Being read"), tint = c.primary)
    }
}
