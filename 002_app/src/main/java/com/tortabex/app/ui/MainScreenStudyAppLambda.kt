package com.tortabex.app.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
    var dialog by remember { mutableStateOf<DialogKind?>(null) }
    var pickerTab by remember { mutableStateOf(0) }
    val snackbar = remember { SnackbarHostState() }

    // A search request opens the search pane.
    LaunchedEffect(vm.searchRequested) {
        if (vm.searchRequested) dialog = DialogKind.SEARCH
    }
    // Keyed on the message, so clearing it after the snackbar is dismissed lets the same text be
    // shown again. A new message cancels the one being shown and shows the new one.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            vm.message = null
        }
    }

    // File pickers / camera.
    val pickImage = rememberPickImage { file ->
        if (file != null) vm.insertImage(file)
    }
    val openImageFile = rememberOpenFiles { files -> files.firstOrNull()?.let(vm::insertImage) }
    // Saveable so the capture target survives recreation while the camera app is in front; the
    // result callback only gets a success flag.
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }
    val takePhoto = rememberTakePhoto { ok ->
        cameraUri?.takeIf { ok }?.let { vm.insertImage(PickedFile(it)) }
    }
    val backupLauncher = rememberSaveFile("application/zip") { file ->
        if (file != null) vm.backup(file)
    }
    var exportLayerId by remember { mutableStateOf<Long?>(null) }
    val exportPdf = rememberSaveFile("application/pdf") { file ->
        if (file != null) vm.exportRequest = ExportRequest(file, true, exportLayerId)
        // The layer id is cleared even when the picker is cancelled, so a later toolbar PDF
        // export, which never sets it, doesn't reuse a stale layer.
        exportLayerId = null
    }
    val exportPng = rememberSaveFile("image/png") { file ->
        if (file != null) vm.exportRequest = ExportRequest(file, false)
    }

    val restoreLauncher = rememberOpenFiles { files ->
        files.firstOrNull()?.let { vm::restore.invoke(it) }
    }

    Scaffold(
        modifier = Modifier.frostUnderPanes(backdrop),
        topBar = {
            TopBar(
                vm = vm,
                onPickImage = { pickImage() },
                onTakePhoto = {
                    val f = takePhoto(Unit)
                    if (f != null) cameraUri = f.uri else openImageFile(arrayOf("image/*"))
                },
                onImageFromFile = { openImageFile(arrayOf("image/*")) },
                onBackup = {
                    val stamp = today()
                    backupLauncher("ink-and-word-backup-$stamp.zip")
                },
                onExportPdf = { exportPdf("${vm.exportName()}.pdf") },
                onExportPng = { exportPng("${vm.exportName()}.png") },
                onDialog = { dialog = it },
                onPickerTab = { tab -> pickerTab = tab; dialog = DialogKind.PICKER },
                onHelpTopic = { helpState.value = it },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        ReadingPane(vm, { dialog = it }, padding)
    }

    // ---- Dialogs -----------------------------------------------------
    when (dialog) {
        DialogKind.PICKER -> BookPickerDialog(
            vm,
            initialTab = pickerTab,
            onDismiss = { dialog = null; pickerTab = 0 },
        )
        DialogKind.SEARCH -> SearchDialog(vm, onDismiss = { dialog = null })
        DialogKind.LAYERS -> LayersDialog(
            vm,
            onExportLayer = { layerId ->
                dialog = null
                exportLayerId = layerId
                val name = vm.layers.firstOrNull { it.id == layerId }?.name ?: "layer"
                runCatching { exportPdf("${vm.exportName()} - $name.pdf") }.onFailure {
                    vm.message = "No file app is available."
                }
            },
            onDismiss = { dialog = null },
        )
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
        DialogKind.RESTORE -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    restoreLauncher(arrayOf("application/zip", "application/octet-stream"))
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
    // These sheets follow view-model state, not dialog, so they can open on top of any dialog
    // above.
    vm.verseSheet?.let { target ->
        VerseDialog(vm, target, onDismiss = { vm.verseSheet = null })
    }
    vm.wordStudy?.let { study ->
        WordStudyDialog(vm, study, onDismiss = { vm.wordStudy = null })
    }
    vm.pictureView?.let { illustration ->
        PictureViewer(vm, illustration, onDismiss = { vm.pictureView = null })
    }
    vm.familyTree?.let { person ->
        FamilyTreeDialog(vm, person, onDismiss = { vm.familyTree = null })
    }
    vm.introBook?.let { book ->
        BookIntroDialog(vm, book, onDismiss = { navigated ->
            vm.introBook = null
            // Navigating from the intro also closes the open dialog.
            if (navigated) dialog = null
        })
    }

    if (vm.showIntro) IntroScreen(vm)

    helpState.value?.let { topicId ->
        HelpDialog(topicId.ifEmpty { null }, onDismiss = { helpState.value = null })
    }
}
