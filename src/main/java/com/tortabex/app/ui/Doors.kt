/*
 * Builds the app's door screens in Compose from a StudyViewModel and caller callbacks. HomeDoor
 * and MyNotesDoor both put their content inside DoorPage, which supplies the scrolling,
 * width-capped column and the optional settings icon in the header. Most of their entries are
 * DoorAction cards, and each card just runs the callback it was given. Only tapping the reading
 * card or opening a note changes state directly, by calling vm.openDoor(Door.BIBLE). loadBitmap
 * reads a file's bytes from a pack or from the assets and passes them to Pictures.decode.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.Packs
import com.tortabex.app.platform.Pictures
import kotlinx.coroutines.CoroutineScope
import okio.Buffer
import okio.source

// Reads the picture from an installed pack if it has the file, else from the app assets; null on any failure.
private suspend fun CoroutineScope.loadBitmap(maxSide: Int, vm: StudyViewModel, path: String): ImageBitmap? = runCatching {
    val buffer = Buffer()
    // The pack check comes first, so a pack file with the same path wins over the bundled asset.
    // use closes each stream once writeAll has drained it into the buffer.
    if (Packs.hasFile(vm.ctx, path)) Packs.open(vm.ctx, path).use(buffer::writeAll)
    else vm.ctx.assets.open(path).use(buffer::writeAll)
    // readByteArray takes the whole buffer, so the entire file is in memory before decoding.
    // maxSide is passed on unchanged.
    Pictures.decode(buffer.readByteArray(), maxSide)
}.getOrNull()

/** The Home door: the place being read, and the ways to find, look up and set things. */
@Composable
internal fun HomeDoor(
    vm: StudyViewModel,
    onOpenPicker: () -> Unit,
    onOpenSearch: () -> Unit,
    settings: (() -> Unit)?,
    onSettings: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenHelp: () -> Unit,
    onAbout: () -> Unit,
) {
    // The nullable settings lambda drives only the header icon. onSettings backs the Settings card
    // below, so that card shows even when the header icon is absent.
    DoorPage(tr("Home"), settings) {
        // getOrNull hides the Continue reading card instead of throwing when activePanel falls
        // outside panels, such as with an empty list or index -1.
        vm.panels.getOrNull(vm.activePanel)?.let { p ->
            ElevatedCard(onClick = { vm.openDoor(Door.BIBLE) }, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(tr("Continue reading"), style = MaterialTheme.typography.labelLarge)
                    // With chapter 3 and topVerse 15, this line reads the book label followed by
                    // 3:15.
                    Text("${vm.bookLabel(p.book)} ${p.chapter}:${p.topVerse}", style = MaterialTheme.typography.headlineSmall)
                    Text(p.version, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        DoorAction(Icons.AutoMirrored.Filled.MenuBook, tr("Go to a book and chapter"), onOpenPicker)
        DoorAction(Icons.Filled.Search, tr("Search"), onOpenSearch)
        DoorAction(Icons.Filled.BarChart, tr("Reading stats"), onOpenStats)
        FocusTimerCard(vm)
        DoorAction(Icons.Filled.Settings, tr("Settings"), onSettings)
        DoorAction(Icons.AutoMirrored.Filled.Help, tr("Help"), onOpenHelp)
        DoorAction(Icons.Filled.Info, tr("About"), onAbout)
    }
    // This is called after DoorPage, so anything it emits is not placed inside the page's
    // scrolling column.
    RatingPromptEffect(vm)
}

/** The My notes door: searching and keeping what the person wrote. */
@Composable
internal fun MyNotesDoor(
    vm: StudyViewModel,
    onOpenSearch: () -> Unit,
    onSettings: (() -> Unit)?,
    onLayers: () -> Unit,
    onBackup: () -> Unit,
    onExport: (Boolean) -> Unit,
    onOpenStats: () -> Unit,
) {
    DoorPage(tr("My notes"), onSettings) {
        DoorAction(Icons.Filled.Search, tr("Search my notes"), onOpenSearch)
        DoorAction(Icons.Filled.Layers, tr("Layers"), onLayers)
        DoorAction(Icons.Filled.Backup, tr("Back up"), onBackup)
        // The Boolean chooses the format: true gives PDF and false gives a picture, matching the
        // two labels.
        DoorAction(Icons.Filled.PictureAsPdf, tr("Export the page as PDF"), { onExport(true) })
        DoorAction(Icons.Filled.Image, tr("Export the page as a picture"), { onExport(false) })
        DoorAction(Icons.Filled.BarChart, tr("Reading stats"), onOpenStats)
        // The 560dp cap gives the list a bounded height inside the page's vertical scroll. Opening
        // a note switches to the Bible door.
        MyNotesList(vm, vm.activePanel, onOpened = { vm.openDoor(Door.BIBLE) }, Modifier.heightIn(max = 560.dp))
    }
}

/** A door's page: its title, with a settings button when [settings] is given, over its content. */
@Composable
private fun DoorPage(title: String, settings: (() -> Unit)?, content: @Composable () -> Unit) {
    // padding comes after verticalScroll, so it pads the scrolled content and not the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inner column caps content at 640dp and the outer column centers it, so wide screens
        // show a centered strip.
        Column(Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.headlineMedium)
                // The weighted spacer pushes the settings icon to the far end of the row.
                Spacer(Modifier.weight(1f))
                // When settings is null the icon is left out entirely. Its content description is
                // the translated Settings label.
                settings?.let { IconButton(onClick = it) { Icon(Icons.Filled.Settings, tr("Settings")) } }
            }
            content()
        }
    }
}

/**
 * Draws one full-width tappable card. The icon has a null content description because the label
 * already names the action.
 */
@Composable
private fun DoorAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    ElevatedCard(onClick = onClick, Modifier.fillMaxWidth()) {
        ListItem(headlineContent = { Text(label) }, leadingContent = { Icon(icon, null) })
    }
}
