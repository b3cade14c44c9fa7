package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Draws the screen for vm.door. Buttons here only set dialog or helpTopic, so the caller decides
 * what opens. Both doors get a null settings slot. Back is handled off the Bible door only, so
 * pressing it there leaves the program.
 */
@Composable
internal fun DoorContent(
    vm: StudyViewModel,
    onSettings: () -> Unit,
    onBackup: () -> Unit,
    onExport: (Boolean) -> Unit,
    dialog: MutableState<DialogKind?>,
    helpTopic: MutableState<String?>
) {
    // The doors' own settings slot is left empty.
    val settingsHere: (() -> Unit)? = null
    // Door.BIBLE draws nothing here.
    when (vm.door) {
        Door.HOME -> HomeDoor(
            vm = vm,
            onOpenPicker = { dialog.value = DialogKind.PICKER },
            onOpenSearch = { dialog.value = DialogKind.SEARCH },
            settingsHere,
            onSettings = onSettings,
            onOpenStats = { dialog.value = DialogKind.STATS },
            onOpenHelp = { helpTopic.value = "" },
            onAbout = { dialog.value = DialogKind.ABOUT }
        )

        Door.BIBLE -> {}

        Door.MINE -> MyNotesDoor(
            vm = vm,
            onOpenSearch = { dialog.value = DialogKind.SEARCH },
            onSettings = settingsHere,
            onLayers = { dialog.value = DialogKind.LAYERS },
            onBackup = onBackup,
            onExport = onExport,
            onOpenStats = { dialog.value = DialogKind.STATS }
        )
    }

    // Back gesture/button: return to the Bible door.
    SystemBackHandler(enabled = vm.door != Door.BIBLE) { vm.openDoor(Door.BIBLE) }
}
