package com.tortabex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.ui.graphics.vector.ImageVector

/** The settings pages, each with its title, section group and icon. */
private enum class SettingsPage(
    val titleEn: String,
    /** Section header on the list (en; [group] localizes). */
    val groupEn: String,
    val icon: ImageVector,
) {
    // Reading.
    APPEARANCE(trKey("Appearance"), trKey("Reading"), Icons.Outlined.Palette),
    BIBLE_TEXT(trKey("Bible text"), trKey("Reading"), Icons.AutoMirrored.Outlined.MenuBook),
    AIDS(trKey("Study aids"), trKey("Reading"), Icons.Outlined.Lightbulb),
    // Writing.
    PEN(trKey("Pen & ink"), trKey("Writing"), Icons.Outlined.Draw),
    HIGHLIGHTS(trKey("Highlights"), trKey("Writing"), Icons.Outlined.BorderColor),
    MARGINS(trKey("Margins & panels"), trKey("Writing"), Icons.Outlined.ViewColumn),
    // Library + data.
    BIBLES(trKey("Bibles"), trKey("Library"), Icons.AutoMirrored.Outlined.LibraryBooks),
    DOWNLOADS(trKey("Downloads"), trKey("Library"), Icons.Outlined.CloudDownload),
    /**
     * The header comes from groupEn, not the source comments above: Sync and Backup list under
     * "Your notes", not "Library".
     */
    SYNC(trKey("Sync"), trKey("Your notes"), Icons.Outlined.Sync),
    BACKUP(trKey("Backup"), trKey("Your notes"), Icons.Outlined.Backup),
    // Online & privacy.
    CHAT(trKey("AI chat"), trKey("Online & privacy"), Icons.AutoMirrored.Outlined.Chat),
    STATS(trKey("Reading statistics"), trKey("Online & privacy"), Icons.Outlined.BarChart),
    /**
     * Its section header uses the same key as its title.
     */
    ABOUT(trKey("About"), trKey("About"), Icons.Outlined.Info),
    /**
     * This semicolon ends the entries; it is required because members follow.
     */
    ;
    /**
     * Getters, not stored values: tr runs on each read, so the text is fetched afresh every time
     * it is shown.
     */
    val title get() = tr(titleEn)
    val group get() = tr(groupEn)
}

/**
 * The settings: the pages listed by group on the left, the chosen page on the right.
 * Leaving it saves the settings.
 */
@Composable
internal fun SettingsDialog(vm: StudyViewModel, onBackup: () -> Unit, onRestore: () -> Unit, onAbout: () -> Unit, onDismiss: () -> Unit) {
    var page by remember { mutableStateOf(SettingsPage.APPEARANCE) }
    // Saved however the dialog goes: closed, or left for the restore or about dialog.
    DisposableEffect(vm) { onDispose { vm.savePrefs() } }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.widthIn(max = 1000.dp).fillMaxWidth(0.92f).fillMaxHeight(0.9f), RoundedCornerShape(20.dp)) {
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.width(236.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp)) {
                    Text(tr("Settings"), Modifier.padding(12.dp), style = MaterialTheme.typography.headlineSmall)
                    SettingsPage.entries.groupBy { it.groupEn }.values.forEach { pages ->
                        Text(pages.first().group, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        pages.forEach { p ->
                            NavigationDrawerItem(
                                label = { Text(p.title) }, icon = { Icon(p.icon, null) },
                                selected = p == page, onClick = { page = p },
                            )
                        }
                    }
                }
                VerticalDivider()
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(page.title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("Close")) }
                    }
                    HorizontalDivider()
                    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp)) {
                        when (page) {
                            SettingsPage.APPEARANCE -> AppearanceSettings(vm)
                            SettingsPage.BIBLE_TEXT -> BibleTextSettings(vm)
                            SettingsPage.AIDS -> StudyAidSettings(vm)
                            SettingsPage.MARGINS -> MarginSettings(vm)
                            SettingsPage.BIBLES -> {
                                BibleSettings(vm)
                                ImportBibleSettings(vm)
                            }
                            SettingsPage.DOWNLOADS -> DownloadSettings(vm)
                            SettingsPage.SYNC -> SyncSettings(vm)
                            SettingsPage.BACKUP -> BackupSettings(vm, onBackup, onRestore)
                            SettingsPage.STATS -> UsageSettings()
                            SettingsPage.ABOUT -> AboutSettings(onAbout)
                            SettingsPage.CHAT -> ChatSettings(vm)
                            SettingsPage.PEN -> PenSettings(vm)
                            SettingsPage.HIGHLIGHTS -> HighlightSettings(vm)
                        }
                    }
                }
            }
        }
    }
}
