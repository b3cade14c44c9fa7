package com.tortabex.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.FilePrefs
import com.tortabex.app.ui.StudyApp
import com.tortabex.app.ui.StudyViewModel
import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("unused", "ktlint:standard:backing-naming", "FunctionNaming")
object `ComposableSingletons$MainKt` {
    internal val `lambda$1722982915`: @Composable (ApplicationScope) -> Unit = { application ->
        val vm = remember { StudyViewModel(DesktopHost()) }
        val scope = rememberCoroutineScope()
        val state = rememberWindowState(size = DpSize(1280.dp, 860.dp))
        val closing = remember { BooleanArray(1).also {
            it[0] = false
        } }
        val onCloseRequest = remember(closing, state, vm, scope, application) {
            {
                // Only the first close request counts: minimise, back up and sync (at most 60 s), then exit.
                if (!closing[0]) {
                    // Set before the coroutine starts, so repeated close clicks during the wait
                    // cannot queue a second exit.
                    closing[0] = true
                    state.isMinimized = true
                    vm.foreground = false
                    vm.savePrefs()
                    scope.launch {
                        withTimeoutOrNull(60_000) {
                            // listOfNotNull drops whichever of the two returned no job, so joinAll
                            // waits only on work actually started; on timeout the exit still
                            // proceeds.
                            listOfNotNull(vm.autoBackupIfDue(), vm.syncNow()).joinAll()
                        }
                        // Flush after the wait so prefs saved above reach disk before the process
                        // exits.
                        FilePrefs
                            .flush()
                        application.exitApplication()
                    }
                }
                Unit
            }
        }
        val painter = painterResource("icon.png")
        val onKeyEvent: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = remember(vm) {
            // Keyed on vm so the window keeps the same handler across recompositions.
            vm::shortcut
        }
        Window(
            onCloseRequest,
            state, title = "Ink & Word", icon = painter, onKeyEvent = onKeyEvent, content = {
                LaunchedEffect(Unit) {
                    window.minimumSize = Dimension(720, 520)
                    window.addWindowListener(object :
                        WindowAdapter() {
                        override fun windowIconified(e: WindowEvent) {
                            vm.foreground = false
                            vm.savePrefs()
                            // Back up and sync while minimised.
                            vm.autoBackupIfDue()
                            vm.syncNow()
                        }

                        override fun windowDeiconified(e: WindowEvent) {
                            vm.foreground = true
                            vm.userActive()
                            vm.startReadingClock()
                            vm.syncNow()
                        }
                    })
                    Toolkit
                        .getDefaultToolkit()
                        .addAWTEventListener({ vm.userActive() }, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK)
                    vm.foreground = true
                    vm.userActive()
                    vm.startReadingClock()
                    vm.syncNow()
                    // Runs until the window leaves composition and the effect is cancelled;
                    // reading time only advances every 15 s while in the foreground.
                    while (true) {
                        delay(15_000)
                        if (vm.foreground) vm.readingTick()
                    }
                }
                StudyApp(vm)
            },
        )
    }
}
