/*
 * Tests Google sign-in and Drive sync against a local server started with standin.start. The class
 * points the google.* system properties and AppConfig.googleDesktopId at that server. home()
 * builds a view model over a fresh directory with sync on. It also replaces the desktop sign-in's
 * browser with a thread that fetches the sign-in URL, so the sign-in returns to the app with no
 * person involved. signIn checks Drive, completes sign-in and waits for the sync that follows.
 * syncAll runs syncNow on each home in the order given. tokens() deletes files from the server's
 * drive directory, so tokens it issued earlier are no longer found.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.AppConfig
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.Paper
import com.tortabex.app.model.Region
import com.tortabex.app.model.Sketch
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopDriveSignIn
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.fs
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sign-in and sync against the stand-in for Google's sign-in and Drive. */
class DriveSyncTest {
    /**
     * The server's own files live here, which is where tokens() deletes from.
     */
    private val dir = Files.createTempDirectory("standin").toFile()
    /**
     * JUnit 5 builds a new instance for each test method, so every test gets its own server. The
     * properties are reset to that server's port at the same time.
     */
    private val standIn = standin.start(0, dir).also {
        System.setProperty("google.auth", "${it.base}/o/oauth2/v2/auth")
        System.setProperty("google.token", "${it.base}/token")
        System.setProperty("google.drive", it.base)
        AppConfig.googleDesktopId = "standin-client"
    }

    /**
     * Stops each test's server so its port and thread do not outlive the test.
     */
    @AfterEach
    fun stop() = standIn.server.stop(0)

    /** A fresh home with sync on, whose "browser" opens the sign-in page and follows it back to the app. */
    private fun home() = StudyViewModel(DesktopHost(DesktopAppContext(Files.createTempDirectory("home").toOkioPath()))).also {
        it.driveSync = true
        (it.host.drive as DesktopDriveSignIn).openBrowser = { p -> thread { URI(p.url).toURL().readBytes() } }
    }

    /** Signs in as the Sync page's button does, and waits for the sync that follows. */
    private fun signIn(vm: StudyViewModel) = runBlocking {
        // checkDrive is joined first because the next line casts driveSignInRequest, which must be
        // set by then.
        vm.checkDrive().join()
        // signInInBrowser opens the URL through openBrowser, and the job from driveSignedIn is the
        // sync that follows sign-in.
        vm.driveSignedIn((vm.driveSignInRequest as DesktopDriveSignIn).signInInBrowser())!!.join()
    }

    /**
     * Homes sync in the order given. Each pushes its changes and pulls what earlier homes pushed,
     * so a change reaches b only when its author syncs before b does.
     */
    private fun syncAll(vararg homes: StudyViewModel) = runBlocking { homes.forEach { it.syncNow()!!.join() } }

    private fun tokens(kind: String) = File(dir, "drive/$kind").listFiles()!!.forEach { it.delete() }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun signingInOnTheSyncPageShowsTheAccountAndKeepsTheRefreshToken() = runComposeUiTest {
        val vm = home()
        setContent { Column { SyncSettings(vm) } }
        // The button appears only after the Drive check has finished in the background.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Sign in with Google").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Sign in with Google").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Signed in as reader@example.com").fetchSemanticsNodes().isNotEmpty() }
        // The refresh token is kept in the "driveAuth" prefs under "refresh", and signing out
        // removes it.
        assertNotNull(vm.ctx.prefs("driveAuth").getString("refresh", null))
        onNodeWithText("Sign out").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Sign in with Google").fetchSemanticsNodes().isNotEmpty() }
        assertNull(vm.ctx.prefs("driveAuth").getString("refresh", null))
    }

    @Test
    fun aHighlightAndItsRemovalTravelToASecondHome() {
        val (a, b) = home() to home()
        signIn(a)
        signIn(b)
        val h = Highlight(a.newId(), a.activeLayer()!!.id, "KJV", 43, 3, 0x66FFEB3B, listOf(HighlightEntry(16, 0, 22)), 1L)
        a.addItem(h)
        syncAll(a, b)
        assertEquals(h.entries, b.user.chapterHighlights(43, 3).single().entries)
        // Removals travel too, so b's copy of the highlight is gone after the next sync.
        a.removeItem(h)
        syncAll(a, b)
        assertTrue(b.user.chapterHighlights(43, 3).isEmpty())
    }

    @Test
    fun sameVerseNotesMeetAsOneAndAPictureKeepsItsLayer() {
        val (a, b) = home() to home()
        signIn(a)
        signIn(b)
        // Each home adds a different layer, and both should end with these two plus "My Notes".
        b.addLayer("Prayer")
        val sermons = a.addLayer("Sermons")
        // The picture file must be in imagesDir before syncing, because the file itself reaches b.
        fs.createDirectories(a.imagesDir)
        fs.write(a.imagesDir.resolve("p.png")) { writeUtf8("picture") }
        a.addItem(MarginImage(a.newId(), sermons.id, 1, 1, Region.RIGHT, 10f, 300f, 100f, 50f, "p.png"))
        a.user.setNote(1, 1, 1, 1, "older")
        // The pause makes b's note strictly later, so on both homes the newer text wins for the
        // same verse.
        Thread.sleep(5)
        b.user.setNote(1, 1, 1, 1, "newer")
        // Syncing a again at the end brings b's changes back to a.
        syncAll(a, b, a)
        for (home in listOf(a, b)) {
            assertEquals("newer", home.user.notes(1, 1).getValue(1).text)
            assertEquals(setOf("My Notes", "Prayer", "Sermons"), home.layers.map { it.name }.toSet())
        }
        val picture = b.user.loadMargin(1, 1).second.single()
        assertEquals("Sermons", b.layers.single { it.id == picture.layerId }.name)
        assertEquals("picture", fs.read(b.imagesDir.resolve("p.png")) { readUtf8() })
    }

    @Test
    fun aSketchPageTravelsWholeUnderItsOwnIdWhenIdsCollide() {
        val (a, b) = home() to home()
        signIn(a)
        signIn(b)
        val mine = a.user.addSketch(Sketch(0, "Journeys", Paper.GRID, 0, 0, 0, Sketch.START_HEIGHT, 5L * Sketch.READY_MADE_LIMIT))
        val theirs = b.user.addSketch(Sketch(0, "Plans", Paper.BLANK, 0, 0, 0, Sketch.START_HEIGHT, 6L * Sketch.READY_MADE_LIMIT))
        // Both homes hand out the same id for their first sketch; uid is what tells the two apart.
        assertEquals(mine.id, theirs.id)
        fun ink(vm: StudyViewModel, s: Sketch) = InkStroke(vm.newId(), vm.activeLayer()!!.id, null, s.book, 1, Region.TEXT, 1,
            false, 0xFF000000.toInt(), 3f, floatArrayOf(0f, 10f, 10f, 0f, 40f, 30f), "").also(vm::addItem)
        val inkA = ink(a, mine)
        // Ids come from the clock: two homes writing in the same millisecond would share one.
        Thread.sleep(5)
        val inkB = ink(b, theirs)
        val box = MarginText(a.newId(), a.activeLayer()!!.id, mine.book, 1, Region.TEXT, 40f, 60f, 300f, "Paul", 16f, 0xFF000000.toInt())
        a.addItem(box)
        syncAll(a, b, a)
        // An empty hop onto Dispatchers.Main returns only after tasks already queued there have
        // run.
        runBlocking { withContext(Dispatchers.Main) {} }
        // a's sketch is looked up by uid on b, because its id collides with b's own sketch.
        val arrived = b.sketches.single { it.uid == mine.uid }
        assertEquals(setOf("Journeys", "Plans"), b.sketches.map { it.name }.toSet())
        assertEquals(listOf("Paul"), b.loadSketchMarginTexts(arrived).map { it.text })
        assertEquals(listOf(inkA.id), b.loadSketchInkAndImages(arrived).first.map { it.id })
        // b's own sketch keeps only b's ink, so the colliding ids did not mix the two pages.
        assertEquals(listOf(inkB.id), b.loadSketchInkAndImages(theirs).first.map { it.id })
        val back = a.sketches.single { it.uid == theirs.uid }
        assertEquals(listOf(inkB.id), a.loadSketchInkAndImages(back).first.map { it.id })
        assertEquals(listOf(inkA.id), a.loadSketchInkAndImages(mine).first.map { it.id })
        // Deleting the text box on a must also remove it from the arrived sketch on b.
        a.removeItem(box)
        syncAll(a, b)
        assertTrue(b.loadSketchMarginTexts(arrived).isEmpty())
    }

    @Test
    fun anExpiredTokenIsRefreshedAndARefusedRefreshAsksToSignInAgain() {
        val a = home()
        signIn(a)
        a.user.setNote(43, 3, 16, 16, "Loved")
        // With the access tokens deleted, the next sync must refresh the token to succeed, and it
        // sends the one note out.
        tokens("access")
        syncAll(a)
        assertEquals("Synced: 0 changes in, 1 out", a.syncStatus)
        tokens("access")
        // With the refresh tokens gone as well, the refresh fails. The home then asks for sign-in
        // again and drops its stored refresh token.
        tokens("refresh")
        syncAll(a)
        assertNotNull(a.driveSignInRequest)
        assertNull(a.ctx.prefs("driveAuth").getString("refresh", null))
    }
}
