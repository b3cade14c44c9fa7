/*
 * Tests versions read online from YouVersion and API.Bible through a local server started by
 * standin.start. Its base URLs are set as system properties before any view model is built. A
 * chapter read through vm.text is fetched and saved in the version's database, with its fetch time
 * kept in a fetched table, and it can be read from there later with the server stopped. Failures
 * are recorded in vm.onlineProblems under "code book chapter" and shown through vm.message, with
 * lastOnlineWarning limiting repeats. The standin.bibles.status property makes the server answer
 * with an error status, and stop clears every property and key afterwards.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.AppConfig
import com.tortabex.app.data.ApiBible
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.YouVersion
import com.tortabex.app.model.SearchScope
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.nowMillis
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Online versions against the stand-in's YouVersion and API.Bible, which serve a sample of the World English Bible. */
class OnlineBiblesTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    /**
     * Started per test instance. The app's service base URLs and YouVersion key are set before any
     * view model exists.
     */
    private val standIn = standin.start(0, Files.createTempDirectory("standin").toFile()).also {
        System.setProperty("youversion.base", "${it.base}/youversion/v1")
        System.setProperty("apibible.base", "${it.base}/apibible/v1")
        AppConfig.youVersionKey = "YOUR_YOUVERSION_KEY"
    }
    /**
     * Each view model is given the API.Bible key, and the refused-key test later swaps in another
     * one.
     */
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home))).also { it.changeApiBibleKey("YOUR_API_BIBLE_KEY") }
    /**
     * API.Bible's list is searched first, then YouVersion's. single() fails unless the code is
     * listed there exactly once.
     */
    private fun info(code: String) = ApiBible.bibles.map { it.info }.firstOrNull { it.code == code } ?: YouVersion.bibles().single { it.code == code }

    @AfterEach
    fun stop() {
        standIn.server.stop(0)
        listOf("youversion.base", "apibible.base", "standin.bibles.status").forEach(System::clearProperty)
        AppConfig.youVersionKey = ""
        ApiBible.key = ""
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theSheetListsTheOnlineVersionsByTitle() = runComposeUiTest {
        val vm = newVm()
        setContent { VersionSheet(vm, vm.panels[0], 0) {} }
        // The online list loads asynchronously, so the test waits up to 10 s for the WEB entry.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("addOnline-WEB")).fetchSemanticsNodes().isNotEmpty() }
        // The top edges of four entries, taken in title order. Equality with the sorted list means
        // they appear top to bottom by title.
        val tops = listOf("CSB", "NKJV", "MSG", "WEB").map { onNodeWithTag("addOnline-$it").fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops) // Christian Standard Bible, New King James Version, The Message, World English Bible
        onNodeWithTag("addOnline-KJV").assertDoesNotExist()
    }

    @Test
    fun anAddedVersionReadsAChapterAndReadsItAgainOffline() {
        val vm = newVm()
        // Adding the version switches panel 0 to it once it is ready.
        vm.addOnlineBible(info("WEB"), 0)
        waitFor { vm.panels[0].version == "WEB" }
        val john3 = vm.text("WEB").chapter(43, 3)
        // John 3 has 36 verses, and index 15 is verse 16.
        assertEquals(36, john3.size)
        assertTrue(john3[15].text.startsWith("For God so loved the world"), john3[15].text)
        standIn.server.stop(0)
        // With the server stopped, a second view model reads John 3 from what was saved.
        assertEquals(john3, newVm().text("WEB").chapter(43, 3))
        // A chapter that was never fetched comes back empty. The problem is recorded once queued
        // main-thread work runs.
        assertTrue(vm.text("WEB").chapter(19, 23).isEmpty())
        flushMain()
        assertEquals("There is no internet connection.", vm.onlineProblems["WEB 19 23"])
    }

    @Test
    fun aRefusedKeyIsSaidSo() {
        val vm = newVm()
        vm.addOnlineBible(info("CSB"), 0)
        waitFor { vm.panels[0].version == "CSB" }
        // After the key is swapped, the next fetch is refused.
        vm.changeApiBibleKey("not-my-key")
        assertTrue(vm.text("CSB").chapter(43, 3).isEmpty())
        flushMain()
        assertEquals("API.Bible didn't accept the key", vm.onlineProblems["CSB 43 3"])
        AppConfig.youVersionKey = "not-the-app-key"
        // A wrong app key makes the YouVersion version list throw HttpException with this message.
        assertEquals("YouVersion didn't accept the app's key", assertThrows<YouVersion.HttpException> { YouVersion.bibles() }.message)
    }

    @Test
    fun aServerErrorFallsBackOfflineAndWarnsOnceIn30Seconds() {
        val vm = newVm()
        vm.addOnlineBible(info("WEB"), 0)
        waitFor { vm.panels[0].version == "WEB" }
        vm.addOnlineBible(info("CSB"), 0)
        waitFor { vm.panels[0].version == "CSB" }
        vm.goTo(0, 43, 3, 1)
        // Every answer from now on has status 500.
        System.setProperty("standin.bibles.status", "500")
        vm.text("CSB").chapter(43, 3) // tried three times, then given up
        flushMain()
        // The failed CSB chapter makes panel 0 fall back to the KJV, with a message saying why.
        assertEquals("KJV", vm.panels[0].version)
        assertEquals("Showing the KJV, which is on this device: API.Bible limit reached", vm.message)
        vm.text("WEB").chapter(1, 1)
        flushMain()
        assertEquals("Couldn't load WEB Genesis 1. YouVersion error 500", vm.message)
        // A second YouVersion failure within 30 seconds keeps the earlier message but is still
        // recorded in onlineProblems.
        vm.text("WEB").chapter(45, 8)
        flushMain()
        assertEquals("Couldn't load WEB Genesis 1. YouVersion error 500", vm.message)
        assertTrue(nowMillis() - vm.lastOnlineWarning < 30_000 && "WEB 45 8" in vm.onlineProblems)
    }

    // WEB with John 3 fetched long ago and Psalm 23 today; its database.
    private fun keptWebWithOldJohn3(vm: StudyViewModel): String {
        vm.addOnlineBible(info("WEB"), 0)
        waitFor { vm.panels[0].version == "WEB" }
        vm.text("WEB").chapter(43, 3)
        vm.text("WEB").chapter(19, 23)
        val asset = BibleRepository.ALL.single { it.code == "WEB" }.asset
        // Backdates John 3's fetch time by ONLINE_KEEP_DAYS + 1 days so that it counts as expired.
        // Psalm 23 keeps today's time.
        vm.ctx.sql.open(asset).use { it.execSQL("UPDATE fetched SET at = ? WHERE book = 43", arrayOf(nowMillis() - (ONLINE_KEEP_DAYS + 1) * 86_400_000L)) }
        return asset
    }

    @Test
    fun oldChaptersExpire() {
        val vm = newVm()
        keptWebWithOldJohn3(vm)
        val web = vm.text("WEB")
        // expireOnline removes exactly one chapter, John 3.
        assertEquals(1, vm.expireOnline())
        assertFalse(web.online!!.isSaved(43, 3))
        assertTrue(web.online!!.isSaved(19, 23))
    }

    @Test
    fun oldChaptersGoAtStart() {
        val asset = keptWebWithOldJohn3(newVm())
        // A new start: the saved versions have not been read yet (another home's were, last).
        BibleRepository(DesktopAppContext(Files.createTempDirectory("other").toOkioPath()), BibleRepository.KJV)
        val vm = newVm()
        // Lists the book numbers still present in the fetched table of the WEB database.
        fun kept() = vm.ctx.sql.open(asset).use { db -> db.rawQuery("SELECT book FROM fetched", null).use { c -> buildList { while (c.moveToNext()) add(c.getInt(0)) } } }
        // Expiry at start runs in the background, so the test polls until John 3's row is gone.
        waitFor { 43 !in kept() }
        assertEquals(listOf(19), kept())
    }

    @Test
    fun eachServersChapterIsUsfmWithVersesAndTheWordsOfJesusKeptInRed() {
        val vm = newVm()
        // Both services return USFM: NKJV from API.Bible, and version 206 from YouVersion.
        for (usfm in listOf(ApiBible.chapterUsfm(ApiBible.NKJV, 43, 3), YouVersion.chapterUsfm(206, 43, 3))) {
            assertTrue(usfm.startsWith("\\id JHN\n\\c 3\n"), usfm)
            assertTrue("\\v 3 Jesus answered him, \\wj “Most certainly I tell you" in usfm, usfm)
            assertTrue("\\wj For God so loved the world" in usfm, usfm)
        }
        vm.addOnlineBible(info("MSG"), 0)
        waitFor { vm.panels[0].version == "MSG" }
        // "-darkness" excludes verses containing that word, and the NT scope leaves only John
        // 3:16.
        val hits = vm.text("MSG").search("loved world -darkness", SearchScope.NT, 0)
        assertEquals(listOf(Triple(43, 3, 16)), hits.map { Triple(it.book, it.chapter, it.verse) })
        val john3 = vm.text("MSG").chapter(43, 3).associate { it.verse to it.text }
        val red = vm.study.redLetters("MSG", 43, 3, john3)
        // Verse 1 has no red words, and verse 16's single red range starts at 0.
        assertTrue(1 !in red && red.getValue(16).single().first == 0, "$red")
        // Verse 3's red range starts where Jesus' words begin, after the narration before them.
        assertTrue(john3.getValue(3).substring(red.getValue(3).single()).startsWith("Most certainly"), "$red")
    }

    /**
     * Runs an empty block on the Main dispatcher and waits for it, so work already queued there,
     * such as setting message or onlineProblems, has run.
     */
    private fun flushMain() = runBlocking(Dispatchers.Main) {}

    /**
     * Polls every 50 ms and fails after 15 seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < until, "timed out")
            Thread.sleep(50)
        }
    }
}
