/*
 * Checks that settings chosen in the dialog, or set on the view model, are saved under a temporary
 * home and read back by a new view model of that home. Each test changes settings and then calls
 * restart, which flushes FilePrefs and closes the user store before building the next
 * StudyViewModel. The second model's fields show what was kept. The theme test also lays out a
 * chapter with the reloaded style to show that the page uses it.
 */
package com.tortabex.app.ui

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.tortabex.app.data.AidSwitches
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.FilePrefs
import com.tortabex.app.platform.PickedFile
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsDialogTest {
    /**
     * A new temporary directory for each test, since JUnit 5 makes a new instance per test method
     * by default. Every view model built here shares its preferences and user data.
     */
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    /** Reopens the settings on a new view model of the same home, as the next start does. */
    private fun restart(vm: StudyViewModel): StudyViewModel {
        // Flushing first puts pending preference writes on disk before the next view model reads
        // them. Closing vm.user before newVm means two view models never hold the home's user
        // store open at once.
        runBlocking { FilePrefs.flush() }
        vm.user.close()
        return newVm()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun themeAndTextChosenInTheDialogReachThePageAndTheNextStart() = runComposeUiTest {
        val vm = newVm()
        vm.introDone()
        // Captured in setContent so that the chapter laid out below is measured with a measurer
        // from the same composition.
        lateinit var measurer: TextMeasurer
        setContent {
            measurer = rememberTextMeasurer()
            StudyApp(vm)
        }
        onNodeWithText("Home").performClick()
        onNodeWithText("Settings").performClick()
        onNodeWithText("Midnight").performScrollTo().performClick()
        onNodeWithText("Larger").performScrollTo().performClick()
        onNodeWithText("Bible text").performClick()
        onNodeWithText("Verse numbers").performClick()
        onNodeWithContentDescription("Close").performClick()
        onNodeWithText("Bible").performClick()
        waitForIdle()
        // The page is painted in the new theme's paper colour.
        val shot = onRoot().captureToImage().toPixelMap()
        // Scans the middle column from top to bottom for any pixel of the Midnight paper colour,
        // so the check does not depend on where the page starts.
        assertTrue((0 until shot.height).any { shot[shot.width / 2, it] == PageTheme.MIDNIGHT.page })

        val again = restart(vm)
        assertEquals(PageTheme.MIDNIGHT, again.pageTheme)
        // The stored size 145 is read as a factor of 1.45 on Page.FONT, as the font size check
        // below shows.
        assertEquals(145, again.textStyle.size)
        assertFalse(again.textStyle.numbers)
        // What the page lays out with those settings: ink, size and no verse numbers.
        val (data, paras, red) = buildChapterData("KJV", 43, 3, again, again.showHeadings, again.textStyle, again.redLetters)
        val text = layoutChapter(measurer, data, paras, red, again.textStyle, again.textStyle.scale, again.lineSpacing.factor,
            again.pageTheme, "John", 1f).text.layoutInput
        assertEquals(PageTheme.MIDNIGHT.text, text.style.color)
        assertEquals((Page.FONT * 1.45f).sp, text.style.fontSize)
        // The text starts straight with verse 1's words and no number before them, which is how
        // the switched-off verse numbers show in the layout.
        assertTrue(text.text.startsWith("There was a man of the Pharisees"))
    }

    @Test
    fun settingsOutsideThePageAreKeptAndAutoBackupFollowsThem() {
        val vm = newVm()
        // A fresh home has no schedule, so no backup job starts and the call returns null.
        assertNull(vm.autoBackupIfDue())
        val folder = Files.createTempDirectory("backups")
        vm.autoBackupEvery = AutoBackup.DAILY
        // The folder is stored by its PickedFile id and reads back after restart as the plain path
        // string.
        vm.autoBackupFolder = PickedFile(folder.toString()).id
        vm.notePlace = NotePlace.DOT
        vm.aids = AidSwitches(hard = false, names = true, customs = false, symbols = true)
        vm.savePrefs()
        // Joining the returned job makes sure the backup file exists before the folder is listed.
        runBlocking { vm.autoBackupIfDue()!!.join() }
        assertTrue(Files.list(folder).use { s -> s.anyMatch { it.fileName.toString().startsWith("bible-study-auto-") } })
        // Once a day at most.
        assertNull(vm.autoBackupIfDue())

        val again = restart(vm)
        assertEquals(AutoBackup.DAILY, again.autoBackupEvery)
        assertEquals(folder.toString(), again.autoBackupFolder)
        assertEquals(NotePlace.DOT, again.notePlace)
        assertEquals(AidSwitches(false, true, false, true), again.aidSwitches())
        // Back to the app's own folder: the picked one is forgotten.
        again.autoBackupFolder = null
        again.savePrefs()
        assertNull(restart(again).autoBackupFolder)
    }
}
