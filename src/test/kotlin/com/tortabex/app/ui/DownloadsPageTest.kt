/*
 * Tests the Downloads page and the pack machinery behind it. These cover listing and downloading
 * from a PackSite, checking for pack updates, and switching the app's language. PackSite serves a
 * map of pack ids to their files and is closed by use. A test that needs its pack accepted sets
 * Packs.publicKey to the site's key. Lang.code, Packs.publicKey and AppConfig.packUpdates are
 * shared global state, so english() puts them back after every test.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.AppConfig
import com.tortabex.app.data.Era
import com.tortabex.app.data.KindLabels
import com.tortabex.app.data.NameLabels
import com.tortabex.app.data.PackSite
import com.tortabex.app.data.Packs
import com.tortabex.app.data.PlacesToday
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.FilePrefs
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DownloadsPageTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))
    /**
     * The program's own key, captured when the class is built, so english() can restore it after a
     * test swaps in a site key.
     */
    private val programKey = Packs.publicKey

    @AfterEach
    fun english() {
        Lang.code = "en"
        Packs.publicKey = programKey
        AppConfig.packUpdates = false
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun pageListsTheSitesPacksAndADownloadEndsInTheRefusalOfAStrangersPack() = runComposeUiTest {
        val language = """{"name": "Français", "tagline": "The names of the Bible in French", "banner": "fr.png"}"""
        // Packs.publicKey is left as the program's key here, so this site's key is unknown and the
        // downloaded pack is refused.
        PackSite(mapOf(
            "fr" to mapOf("lang/fr/language.json" to language.encodeToByteArray(), "lang/fr/bibles.tsv" to ByteArray(0)),
            "not-a-pack" to mapOf("a.txt" to ByteArray(1)),
        )).use {
            val vm = newVm()
            vm.introDone()
            setContent { StudyApp(vm) }
            onNodeWithText("Home").performClick()
            onNodeWithText("Settings").performClick()
            onNodeWithText("Downloads").performClick()
            // packsListed stays null until the site's index has been fetched in the background.
            waitUntil(timeoutMillis = 10_000) { vm.packsListed != null }
            // The site's language is learned from the index, with its banner; what the app doesn't know is left out.
            assertEquals(listOf("fr"), vm.packsListed!!.map { it.id })
            assertNotNull(assetPictureBitmap(Packs.known("fr").banner!!, vm))
            onNodeWithText("The names of the Bible in French").performScrollTo()
            // Matching the Download button under the node tagged "fr" picks that pack's button
            // even if other packs show one.
            onNode(hasText("Download") and hasAnyAncestor(hasTestTag("fr"))).performScrollTo().performClick()
            // The refusal is recorded under the pack's id in packProblems.
            waitUntil(timeoutMillis = 10_000) { "fr" in vm.packProblems }
            onNodeWithText("so it wasn't installed", substring = true).assertExists()
            assertNull(Packs.installed(vm.ctx, "fr"))
        }
    }

    @Test
    fun updatesFoundByTheCheckComeInWhereTheBuildUpdatesPacks() {
        val vm = newVm()
        val picture = mapOf("illustrations/1-1-1.webp" to byteArrayOf(1))
        PackSite(mapOf("pictures" to picture)).use { site ->
            Packs.publicKey = site.key
            Packs.download(vm.ctx, Packs.fetchIndex().single())
        }
        // The second site serves the same pack with "version=2" in pack.properties, which is the
        // update the check should find.
        PackSite(mapOf("pictures" to picture + ("pack.properties" to "version=2".encodeToByteArray()))).use { site ->
            Packs.publicKey = site.key
            // With AppConfig.packUpdates false, the check finds nothing.
            vm.checkPackUpdates()
            assertTrue(vm.packUpdates.isEmpty())
            AppConfig.packUpdates = true
            vm.checkPackUpdates()
            // The update runs off this thread, so the loop polls updatesDone every 50 ms for up to
            // ten seconds.
            val until = System.currentTimeMillis() + 10_000
            while (!vm.updatesDone && System.currentTimeMillis() < until) Thread.sleep(50)
        }
        assertEquals(1f, vm.updateFraction)
        // installed now reports the version read from pack.properties.
        assertEquals(2, Packs.installed(vm.ctx, "pictures"))
    }

    @Test
    fun choosingSpanishShowsItsTextNowAndAtTheNextStart() {
        val vm = newVm()
        assertEquals("Jesus", NameLabels.of(vm.ctx, "jesus", "Jesus"))
        vm.chooseLanguage("es")
        assertEquals("Jesús", NameLabels.of(vm.ctx, "jesus", "Jesus"))
        assertEquals("Enseñanza · Costumbre", KindLabels.of(vm.ctx, "Teaching · Custom"))
        assertTrue(PlacesToday.line(vm.ctx, "jerusalem")!!.startsWith("Jerusalén, una ciudad"))
        // The era's name is translated, while its key stays in English.
        assertEquals("Los patriarcas" to "The patriarchs", Era.all(vm.ctx)[1].let { it.name to it.key })
        assertEquals("Moverse por el programa" to "Getting around", HelpGuide.load(vm.ctx).second[0].let { it.title to it.key })
        assertEquals("Las tres puertas", HelpTopics.load(vm.ctx).groups[0].pages[0].title)
        // flush writes the chosen language to disk. Lang.code is then set back to "en", so the
        // final assertion shows that a new view model reads "es" from prefs.
        runBlocking { FilePrefs.flush() }
        Lang.code = "en"
        newVm()
        assertEquals("es", Lang.code)
    }
}
