/*
 * Covers the view model's navigation, chapter data and reading clock, with and without the UI. It
 * checks where a panel is after goTo, stepChapter and goBack, and whether that place survives a
 * restart on the same home. It checks what buildChapterData returns, which screen each door shows,
 * and when readingTick records a reading day. Persistence is checked by flushing FilePrefs and
 * then building a second view model on the same home.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.model.TextStyleKey
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.FilePrefs
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StudyViewModelTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    @Test
    fun placeReadIsReopenedAtTheNextStart() {
        val vm = newVm()
        // goTo takes the panel index first, then the book, chapter and verse.
        vm.goTo(0, 43, 3, 16)
        vm.stepChapter(0, 1)
        assertEquals(43 to 4, vm.panels[0].book to vm.panels[0].chapter)
        // goBack undoes the step, returning panel 0 to John 3, which is the place expected after
        // the restart.
        vm.goBack(0)
        vm.savePrefs()
        // The saves of the places read run one at a time in order: this waits for the last one.
        runBlocking { withContext(vm.lastReadSaves) {}; FilePrefs.flush() }
        val again = newVm().panels[0]
        assertEquals(Triple(43, 3, "KJV"), Triple(again.book, again.chapter, again.version))
    }

    @Test
    fun chapterTextFeedsThePage() {
        val vm = newVm()
        // After vm come headings on, paragraph marks on and red letters on. paragraphs can be
        // null, hence the !! below.
        val (data, paragraphs, red) = buildChapterData("KJV", 43, 3, vm, true, TextStyleKey(paragraphs = true), true)
        assertEquals(36, data.verses.size)
        // verses is indexed from 0, so index 15 holds verse 16.
        assertTrue(data.verses[15].text.startsWith("For God so loved the world"))
        assertTrue(data.headings.any { it.verse == 1 })
        assertTrue(paragraphs!!.contains(1))
        // red is keyed by verse number, and getValue throws if verse 16 has no entry.
        assertTrue(red.getValue(16).isNotEmpty())
        // Past the last chapter of a book the next one starts; before Genesis 1 there is nothing.
        vm.goTo(0, 1, 1, 1)
        vm.stepChapter(0, -1)
        assertEquals(1 to 1, vm.panels[0].book to vm.panels[0].chapter)
        vm.goTo(0, 1, 50, 1)
        vm.stepChapter(0, 1)
        assertEquals(2 to 1, vm.panels[0].book to vm.panels[0].chapter)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun doorsSwitchOnTheRoot() = runComposeUiTest {
        val vm = newVm()
        vm.goTo(0, 19, 23, 1)
        vm.introDone()
        setContent { StudyApp(vm) }
        onNodeWithText("Home").performClick()
        onNodeWithText("Continue reading").assertExists()
        onNodeWithText("My notes").performClick()
        onNodeWithText("Back up").assertExists()
        onNodeWithText("Bible").performClick()
        onAllNodesWithText("Psalms 23").assertCountEquals(2)
    }

    @Test
    fun readingTickCountsADayOnlyWhileActiveOnTheBible() {
        val vm = newVm()
        vm.startReadingClock()
        Thread.sleep(1100)
        vm.openDoor(Door.HOME)
        vm.userActive()
        // More than a second has passed, but the tick returns null because the home door is open,
        // even though userActive was just called.
        assertNull(vm.readingTick())
        vm.openDoor(Door.BIBLE)
        Thread.sleep(1100)
        // On the Bible door the tick returns a job. It is joined so the day is stored before
        // readingDays is read.
        runBlocking { vm.readingTick()!!.join() }
        val days = vm.user.readingDays()
        assertEquals(1, days.size)
        // The counted amount is checked loosely within 1..3, because the sleeps only bound the
        // elapsed time from below.
        assertTrue(days[0].second in 1..3)
    }
}
