/*
 * Composes a study window. The single-argument entry point builds a Material colour scheme from
 * the view-model's page theme and supplies a fresh backdrop and help state to the main overload.
 * That overload hosts the content, the file pickers and the dialogs. A single DialogKind state
 * shows at most one modal dialog at a time. The view-model's own nullable fields (word study,
 * verse sheet, passage popup and others) each show their dialog whenever they are non-null,
 * independently of that state. Closing any of these means setting its state back to null.
 */
package com.tortabex.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.today

/**
 * Root screen: wires the view-model to the scaffold and the dialogs,
 * which are chosen by the shared [DialogKind].
 */
@Composable
fun StudyApp(
    vm: StudyViewModel,
    backdrop: Backdrop,
    helpState: MutableState<String?>,
) {
    // The state object is kept, not only the delegate, so that SearchRequestEffect and BoxContent
    // can open dialogs; `dialog` reads and writes the same state.
    val dialogState = remember { mutableStateOf<DialogKind?>(null) }
    var dialog by dialogState
    // Reset to 0 whenever the picker closes, so the next opening starts on the first tab.
    var pickerTab by remember { mutableStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    val textAndPage = remember { mutableStateOf(false) }

    // A search request opens the search pane.
    SearchRequestEffect(vm, dialogState)
    SnackbarMessageEffect(vm, snackbar)
    // A page export is written by the page being read, so the Bible door opens for it.
    LaunchedEffect(vm.exportRequest) { if (vm.exportRequest != null) vm.openDoor(Door.BIBLE) }

    // File pickers / camera.
    // The desktop has no camera (rememberTakePhoto says so), so none is offered.
    val pickImage = rememberPickImage { file ->
        if (file != null) vm.insertImage(file)
    }
    // Only the first chosen file is used; an empty selection does nothing.
    val openImageFile = rememberOpenFiles { files -> files.firstOrNull()?.let(vm::insertImage) }
    val backupLauncher = rememberSaveFile("application/zip") { file ->
        if (file != null) vm.backup(file)
    }
    // Carries the layer chosen in LayersDialog across the save-file chooser to the PDF callback.
    // For example, layer 7 gives ExportRequest(file, true, 7), while a whole-page PDF export from
    // BoxContent passes null.
    var exportLayerId by remember { mutableStateOf<Long?>(null) }
    val exportPdf = rememberSaveFile("application/pdf") { file ->
        if (file != null) vm.exportRequest = ExportRequest(file, true, exportLayerId)
        // Cleared whether or not a file was chosen, so a cancelled layer export does not leak into
        // the next PDF export.
        exportLayerId = null
    }
    // The boolean matches the PDF saver's true; PNG requests carry no layer id.
    val exportPng = rememberSaveFile("image/png") { file ->
        if (file != null) vm.exportRequest = ExportRequest(file, false)
    }

    // As with images, only the first picked file is restored.
    val restoreLauncher = rememberOpenFiles { files ->
        files.firstOrNull()?.let { vm::restore.invoke(it) }
    }

    // Where the writing tray's picture button brings a picture from.
    val bringImage: (ImageSource) -> Unit = { source ->
        when (source) {
            ImageSource.GALLERY -> pickImage()
            ImageSource.FILES -> openImageFile(listOf("image/*"))
            // A missing clipboard picture yields a user message instead of an insert.
            ImageSource.CLIPBOARD -> vm.host.clipboardImage()?.let(vm::insertImage) ?: run { vm.message = tr("There is no picture on the clipboard") }
            // No camera source is handled; choosing it does nothing.
            ImageSource.CAMERA -> Unit
        }
    }

    // Makes the backdrop and the picture-source handler available to every composable beneath.
    CompositionLocalProvider(LocalBackdrop provides backdrop, LocalImageSource provides bringImage) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // BoxContent returns a composable, which the trailing () invokes at once.
            BoxContent(
                backdrop, snackbar, vm, dialogState, textAndPage,
                onBackup = {
                    val stamp = today()
                    backupLauncher("ink-and-word-backup-$stamp.zip")
                },
                onExport = { pdf -> if (pdf) exportPdf("${vm.exportName()}.pdf") else exportPng("${vm.exportName()}.png") },
                helpTopic = helpState,
            )()
            // Placed after the content in the box so it overlays it, pinned to the bottom centre.
            NewVersionNotice(vm, Modifier.align(Alignment.BottomCenter))
        }
        AzPopupHost(vm)
    }

    // ---- Dialogs -----------------------------------------------------
    when (dialog) {
        DialogKind.PICKER -> BookPickerDialog(
            vm,
            initialTab = pickerTab,
            onDismiss = { dialog = null; pickerTab = 0 },
        )
        DialogKind.SEARCH -> SearchDialog(vm, onDismiss = { dialog = null })
        // The layer id is stored before the save chooser launches so its callback can read it. An
        // unknown id falls back to the name "layer". If launching throws, the id is cleared and a
        // message is shown.
        DialogKind.LAYERS -> LayersDialog(
            vm,
            onExportLayer = { layerId ->
                dialog = null
                exportLayerId = layerId
                val name = vm.layers.firstOrNull { it.id == layerId }?.name ?: "layer"
                runCatching { exportPdf("${vm.exportName()} - $name.pdf") }.onFailure {
                    exportLayerId = null
                    vm.message = "No file app is available."
                }
            },
            onDismiss = { dialog = null },
        )
        DialogKind.MARKS -> HighlightsDialog(vm, onDismiss = { dialog = null })
        DialogKind.ABOUT -> AboutDialog(onDismiss = { dialog = null })
        DialogKind.STATS -> ReadingStatsDialog(vm, onDismiss = { dialog = null })
        DialogKind.SETTINGS -> SettingsDialog(
            vm,
            onBackup = {
                val stamp = today()
                backupLauncher("ink-and-word-backup-$stamp.zip")
            },
            onRestore = { dialog = DialogKind.RESTORE },
            onAbout = { dialog = DialogKind.ABOUT },
            onDismiss = { dialog = null },
        )
        // Confirming closes the warning, then opens the chooser for zip or generic binary files.
        DialogKind.RESTORE -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    restoreLauncher(listOf("application/zip", "application/octet-stream"))
                }) { Text("Choose backup…") }
            },
            dismissButton = {
                TextButton(onClick = { dialog = null }) { Text("Cancel") }
            },
            title = { Text("Restore from a backup") },
            text = {
                Text("Restoring REPLACES everything in this Bible with the backup's contents — " +
                    "your layers, illustrations, and bookmarks here will be overwritten. A safety " +
                    "copy is saved as a file first, but you can't undo the restore. " +
                    "Only restore backups you made with this program.")
            },
        )
        null -> Unit
    }
    // These view-model overlays are not tied to `dialog`, so one can appear while a DialogKind
    // dialog is open.
    vm.wordStudy?.let { study ->
        WordStudyDialog(vm, study, onDismiss = { vm.wordStudy = null })
    }
    vm.verseSheet?.let { target ->
        VerseDialog(vm, target, onDismiss = { vm.verseSheet = null })
    }
    // The dismiss callback reports whether the user navigated, and only then is the DialogKind
    // dialog closed too.
    vm.introBook?.let { book ->
        BookIntroDialog(vm, book, onDismiss = { navigated ->
            vm.introBook = null
            // Navigating from the intro also closes the open dialog.
            if (navigated) dialog = null
        })
    }
    vm.passagePop?.let { pop ->
        CompositionLocalProvider(LocalBackdrop provides backdrop) {
            // Uses the version of the popup's panel. An index beyond the panel list falls back to
            // the active version; with two panels, index 2 gives activeVersion.
            PassagePopupHost(vm, pop.passage, vm.panels.getOrNull(pop.panel)?.version ?: vm.activeVersion, pop.anchor,
                { vm.passagePop = null }, {})
        }
    }
    vm.pictureView?.let { illustration ->
        PictureViewer(vm, illustration, onDismiss = { vm.pictureView = null })
    }
    vm.familyTree?.let { person ->
        FamilyTreeDialog(vm, person, onDismiss = { vm.familyTree = null })
    }

    if (vm.showIntro) IntroScreen(vm)

    // A null state hides help. An empty string opens help with no topic, because ifEmpty maps it
    // to null. Any other id opens that topic.
    helpState.value?.let { topicId ->
        HelpDialog(topicId.ifEmpty { null }, onDismiss = { helpState.value = null })
    }
}

/** The root screen of a window, with its own backdrop for frosted panes and its help state. */
@Composable
fun StudyApp(vm: StudyViewModel) {
    val theme = vm.pageTheme
    // Dark and light schemes get the same three theme colours; only the base scheme changes with
    // theme.dark.
    val colors = if (theme.dark) darkColorScheme(primary = theme.accent, background = theme.surround, surface = theme.chrome)
    else lightColorScheme(primary = theme.accent, background = theme.surround, surface = theme.chrome)
    MaterialTheme(colorScheme = colors, typography = AppTypography) {
        CompositionLocalProvider(LocalAppContext provides vm.ctx) {
            // Both values are remembered here, so each window keeps one backdrop and one help
            // state across recompositions.
            StudyApp(vm, remember { Backdrop() }, remember { mutableStateOf<String?>(null) })
        }
    }
}
