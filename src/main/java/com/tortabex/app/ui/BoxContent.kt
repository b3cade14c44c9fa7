/*
 * Builds the main screen as a lambda to run inside a BoxWithConstraints. The lambda picks either a
 * bottom navigation bar or a side rail from the screen's smallest width and the box's shape. It
 * then draws the reading pane for the Bible door and DoorContent for every door. All three views
 * read vm.door and change it only through vm.openDoor. Buttons deeper down only set the shared
 * dialog and helpTopic states, so the caller decides what opens.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource

/**
 * Nothing is drawn here: the returned lambda must be invoked by the caller in a
 * BoxWithConstraintsScope, because maxWidth and maxHeight come from that receiver.
 */
@Composable
internal fun BoxContent(
    backdrop: Backdrop,
    snackbar: SnackbarHostState,
    vm: StudyViewModel,
    dialog: MutableState<DialogKind?>,
    textAndPage: MutableState<Boolean>,
    onBackup: () -> Unit,
    onExport: (Boolean) -> Unit,
    helpTopic: MutableState<String?>
): @Composable BoxWithConstraintsScope.() -> Unit {
    // Example: a 900x600dp box with a smallest screen width of 600 is not compact and is wider
    // than tall, so it gets the rail. A reported smallest width of 0 falls outside 1..599, so only
    // the box's aspect decides.
    val content: @Composable BoxWithConstraintsScope.() -> Unit = {
        // A side rail is used unless the screen is phone-sized (smallest width
        // 1..599dp), and only while this box is wider than it is tall.
        val compact = smallestScreenWidthDp() in 1..599
        val wide = !compact && maxWidth > maxHeight
        val onSettings = remember { { dialog.value = DialogKind.SETTINGS } }
        Scaffold(
            modifier = Modifier.frostUnderPanes(backdrop),
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                if (!wide) {
                    // The bar layout has no settings button of its own; there settings is reached
                    // only through the onSettings passed to DoorContent.
                    NavigationBar {
                        // Door.entries order sets the item order. An item shows as selected when
                        // vm.door equals it.
                        Door.entries.forEach { door ->
                            NavigationBarItem(
                                selected = vm.door == door,
                                onClick = { vm.openDoor(door) },
                                icon = { Icon(door.icon, contentDescription = null) },
                                label = { Text(door.label) }
                            )
                        }
                    }
                }
            }
        ) { pad ->
            Surface(
                modifier = Modifier.padding(pad).fillMaxSize(),
                color = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.onSurface
            ) {
                // The Surface is transparent so the frosted backdrop behind the panes stays
                // visible. The Scaffold padding is applied here, which keeps content clear of the
                // bottom bar.
                if (wide) {
                    Row(Modifier.fillMaxSize()) {
                        // The rail lists the same doors, with the same selection and click
                        // handling as the bottom bar.
                        NavigationRail {
                            Door.entries.forEach { door ->
                                NavigationRailItem(
                                    selected = vm.door == door,
                                    onClick = { vm.openDoor(door) },
                                    icon = { Icon(door.icon, contentDescription = null) },
                                    label = { Text(door.label) }
                                )
                            }
                            // The weighted spacer takes the rail's leftover height, pushing the
                            // settings button to the bottom.
                            Spacer(Modifier.weight(1f))
                            IconButton(onClick = onSettings) {
                                Icon(Icons.Default.Settings, contentDescription = null)
                            }
                        }
                        // The door fills the space beside the rail. The narrow layout below stacks
                        // it alone in a Column.
                        // The Bible door is the reading page, drawn here; DoorContent draws nothing for it.
                        if (vm.door == Door.BIBLE) ReadingPane(vm, { dialog.value = it }, PaddingValues())
                        // On the Bible door, DoorContent adds only a disabled back handler. On the
                        // other doors it draws the door and makes back return to the Bible door.
                        DoorContent(
                            vm = vm,
                            onSettings = onSettings,
                            onBackup = onBackup,
                            onExport = onExport,
                            dialog = dialog,
                            helpTopic = helpTopic
                        )
                    }
                } else {
                    Column(Modifier.fillMaxSize()) {
                        // Empty padding is passed because the Scaffold insets were already applied
                        // on the Surface.
                        if (vm.door == Door.BIBLE) ReadingPane(vm, { dialog.value = it }, PaddingValues())
                        DoorContent(
                            vm = vm,
                            onSettings = onSettings,
                            onBackup = onBackup,
                            onExport = onExport,
                            dialog = dialog,
                            helpTopic = helpTopic
                        )
                    }
                }
            }
        }
    }
    // The caller gets the lambda built above.
    return content
}
