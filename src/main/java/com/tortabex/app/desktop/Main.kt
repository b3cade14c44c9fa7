package com.tortabex.app.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.tortabex.app.AppConfig
import com.tortabex.app.data.Packs
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.FilePrefs
import com.tortabex.app.ui.StudyApp
import com.tortabex.app.ui.StudyViewModel
import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import storereview.askForReview

fun main() = application {
    // The build's version and keys, for the code that reads them from AppConfig.
    AppConfig.versionName = BuildInfo.VERSION_NAME
    AppConfig.versionCode = BuildInfo.VERSION_CODE
    AppConfig.youVersionKey = BuildInfo.YOUVERSION_KEY
    AppConfig.esvKey = BuildInfo.ESV_KEY
    AppConfig.nltKey = BuildInfo.NLT_KEY
    AppConfig.apiBibleKey = BuildInfo.API_BIBLE_KEY
    // The properties give the desktop client of a stand-in for Google's sign-in instead.
    AppConfig.googleDesktopId = System.getProperty("google.desktop.id") ?: BuildInfo.GOOGLE_DESKTOP_ID
    AppConfig.googleDesktopSecret = System.getProperty("google.desktop.secret") ?: BuildInfo.GOOGLE_DESKTOP_SECRET
    // This build may send usage statistics; they stay off until switched on in the settings.
    AppConfig.usageStats = true
    // No app store here: the review dialog is a stand-in (stubs/storereview).
    AppConfig.askForRating = ::askForReview
    // The system property points the downloads at a stand-in.
    System.getProperty("packs.site")?.let { Packs.site = it }
    val vm = remember { StudyViewModel(DesktopHost()) }
    val scope = rememberCoroutineScope()
    val windowState = rememberWindowState(size = DpSize(1280.dp, 860.dp))
    // Guard against a second close request running the shutdown twice.
    val closing = remember { booleanArrayOf(false) }
    Window(
        onCloseRequest = {
            // Only the first close request counts: minimise, back up and sync (at most 60 s), then exit.
            if (!closing[0]) {
                // The flag is set before any work, so a repeated close request does nothing.
                closing[0] = true
                // Minimize first so the window disappears at once; the backup
                // and sync run afterwards, then the app quits.
                windowState.isMinimized = true
                vm.foreground = false
                vm.savePrefs()
                scope.launch {
                    withContext(NonCancellable) {
                        // Either call may yield null, which listOfNotNull drops. NonCancellable
                        // keeps both running even if the scope is cancelled.
                        withTimeoutOrNull(60_000) {
                            // listOfNotNull drops whichever of the two returned no job, so joinAll
                            // waits only on work actually started; on timeout the exit still
                            // proceeds.
                            listOfNotNull(vm.autoBackupIfDue(), vm.syncNow()).joinAll()
                        }
                    }
                    // Quitting only after both jobs finish keeps the process alive for the backup
                    // and sync.
                    // Flush after the wait so prefs saved above reach disk before the process
                    // exits.
                    FilePrefs
                        .flush()
                    exitApplication()
                }
            }
        },
        state = windowState,
        title = "Ink & Word",
        icon = painterResource("icon.png"),
        onKeyEvent = vm::onKeyEvent,
    ) {
        // Keyed on Unit, this runs once per window; the loop below ends only when the effect is
        // cancelled.
        LaunchedEffect(Unit) {
            // Minimum size so the window can't be squeezed into an unusable sliver.
            window.minimumSize = Dimension(720, 520)
            // Minimizing moves the app to the background; restoring brings it back.
            window.addWindowListener(object : WindowAdapter() {
                override fun windowIconified(e: WindowEvent) {
                    // Leave the foreground, save prefs, then back up if due and sync.
                    vm.foreground = false
                    vm.savePrefs()
                    // The returned jobs are not awaited here, unlike on close.
                    vm.autoBackupIfDue()
                    vm.syncNow()
                }
                override fun windowDeiconified(e: WindowEvent) {
                    vm.foreground = true
                    vm.userActive()
                    vm.startReadingClock()
                    vm.syncNow(silent = true)
                }
            })
            // Any mouse, wheel or key input counts as activity.
            Toolkit.getDefaultToolkit().addAWTEventListener(
                { vm.userActive() },
                AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK or
                    AWTEvent.KEY_EVENT_MASK,
            )
            vm.foreground = true
            vm.userActive()
            vm.startReadingClock()
            vm.syncNow(silent = true)   // pull latest on open, quietly

            // Reading counter: tick every 15 s while in the foreground.
            while (true) {
                delay(15_000)
                // Foreground is checked only at each tick, so an interval partly spent minimized
                // still counts if restored before it ends.
                if (vm.foreground) {
                    vm.readingTick()
                }
            }
        }
        StudyApp(vm)
    }
}
