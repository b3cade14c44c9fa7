/*
 * Runs the update check and the usage reporter against the server from standin.start, which is
 * reached through the updates.latest and usage.url system properties. Tests set
 * AppConfig.versionName or AppConfig.usageStats before building a view model. After each test,
 * stop shuts the server, clears the properties and resets both AppConfig fields, since AppConfig
 * and Usage are objects that outlive a single test.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.AppConfig
import com.tortabex.app.data.Usage
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.JSONArray
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The update check and the usage statistics, against the stand-in (which offers 2.99.0). */
class UpdatesAndUsageTest {
    /**
     * The properties are set in the initializer, so they are in place before any view model in the
     * test is built.
     */
    private val standIn = standin.start(0, Files.createTempDirectory("standin").toFile()).also {
        System.setProperty("updates.latest", "${it.base}/download/latest.json")
        System.setProperty("usage.url", "${it.base}/track")
    }
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(Files.createTempDirectory("home").toOkioPath())))

    @AfterEach
    fun stop() {
        standIn.server.stop(0)
        System.clearProperty("updates.latest")
        System.clearProperty("usage.url")
        // Reset because AppConfig is shared with later tests in the same JVM.
        AppConfig.versionName = ""
        AppConfig.usageStats = false
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun newerVersionIsShownAndLookedForOnceADay() = runComposeUiTest {
        AppConfig.versionName = "2.98.4"
        val vm = newVm()
        setContent { StudyApp(vm) }
        // checkNewVersion returns the fetch job. Joining it lets the composed notice be checked
        // right after.
        runBlocking { vm.checkNewVersion()!!.join() }
        onNodeWithText("Version 2.99.0 is available").assertExists()
        // A second call on the same day starts no fetch and returns null.
        assertNull(vm.checkNewVersion())
    }

    @Test
    fun theSameVersionIsNotShown() {
        AppConfig.versionName = "2.99.0"
        val vm = newVm()
        runBlocking { vm.checkNewVersion()!!.join() }
        assertNull(vm.newVersion)
    }

    @Test
    fun usageGoesInOneBatchOnlyWhenSwitchedOnAndCappedPerDay() {
        AppConfig.usageStats = true
        newVm() // its start reports "App opened" 3 s later, sent 5 s after that
        // Even with AppConfig.usageStats on, Usage starts disabled. Events logged while it is
        // disabled are dropped rather than queued, which is why "Bible version chosen" never
        // appears in the batch.
        assertFalse(Usage.enabled)
        Usage.event("Bible version chosen")
        assertEquals(0, Usage.waiting().length())
        Usage.setEnabled(true)
        // Enabling lets the pending "App opened" event from the view model's start enter the
        // queue.
        waitFor { Usage.waiting().length() > 0 }
        Usage.feature("Search") // joins the flush "App opened" set off
        val received = File(standIn.dir, "usage.jsonl")
        waitFor { received.exists() }
        // single() requires exactly one line in usage.jsonl, so both events must have arrived in
        // one batch.
        val batch = JSONArray(received.readLines().single())
        val names = (0 until batch.length()).map { batch.getJSONObject(it).getString("event") }
        assertTrue("App opened" in names && "Feature used" in names && "Bible version chosen" !in names, "$names")
        assertTrue(waitFor { Usage.waiting().length() == 0 })
        repeat(Usage.DAILY_LIMIT) { Usage.event("Bible version chosen") }
        // The daily cap counts events already sent that day. With two sent, only DAILY_LIMIT minus
        // two of the repeated events stay queued.
        assertEquals(Usage.DAILY_LIMIT, names.size + Usage.waiting().length())
        Usage.setEnabled(false)
    }

    private fun waitFor(done: () -> Boolean): Boolean {
        // Polls every 50 ms for up to 15 s and returns the condition's final value, so callers can
        // assert on it or ignore a timeout.
        val until = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(50)
        return done()
    }
}
