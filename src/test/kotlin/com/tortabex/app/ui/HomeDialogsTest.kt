/*
 * Tests the intro flow, the Home dialogs, reading statistics, the rating prompt, the shipped help
 * content and the focus timer. Each test builds its view model over a DesktopHost rooted at a
 * fresh temporary directory, so prefs and the user store start empty. Reading history is fed
 * through vm.user.addReading before stats or the rating prompt are checked. The UI tests compose
 * StudyApp and find nodes by their visible text.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.data.RatePrompt
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.FilePrefs
import com.tortabex.app.platform.nowMillis
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HomeDialogsTest {
    /**
     * JUnit creates a new instance per test method, so each test gets a new home, and a second
     * view model built on it sees what the first one saved.
     */
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun introOnceThenHomeOpensStatsAboutAndHelp() = runComposeUiTest {
        val vm = newVm()
        // Book 31, chapter 1, with 900 seconds of reading; book 31 is the Obadiah entry that the
        // stats dialog scrolls to below.
        vm.user.addReading(31, 1, 900, "2024-03-01")
        setContent { StudyApp(vm) }
        // The intro has three Next steps before its last page offers Start reading.
        repeat(3) { onNodeWithText("Next").performClick() }
        onNodeWithText("Start reading").performClick()
        assertFalse(vm.showIntro)
        // Pending pref writes are flushed before a second view model is built on the same home, so
        // that it reads the saved intro flag.
        runBlocking { FilePrefs.flush() }
        assertFalse(StudyViewModel(DesktopHost(DesktopAppContext(home))).showIntro)
        onNodeWithText("Home").performClick()
        onNodeWithText("Reading stats").performClick()
        onNodeWithText("A whole book").assertExists()
        // Obadiah is reached by scrolling the list with a scroll-to-index action before it is
        // used.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Obadiah"))
        onNodeWithText("Close").performClick()
        onNodeWithText("About").performClick()
        onNodeWithText("King James Version (KJV)").assertExists()
        onNodeWithText("Close").performClick()
        onNodeWithText("Help").performClick()
        // The topic title can match more than one node on the Help screen, so the first match is
        // clicked.
        onAllNodesWithText("Listen to a chapter").onFirst().performClick()
        onNodeWithText("The speaker on the Bible door's bar.", substring = true).assertExists()
        onNodeWithText("Guide").performClick()
        onNodeWithText("Getting around").assertExists()
    }

    @Test
    fun readingDaysStreaksAndAchievements() {
        val vm = newVm()
        vm.user.addReading(43, 3, 600, "2024-02-20")
        vm.user.addReading(43, 4, 0, "2024-02-21")  // a chapter opened, no time: not a reading day
        for (d in 5..11) vm.user.addReading(31, 1, 300, "2024-03-%02d".format(d))
        val s = vm.readingStats("2024-03-12")
        // Eight reading days: one in John and seven in Obadiah. The John entry with zero seconds
        // adds no day.
        assertEquals(8, s.days)
        // The seven Obadiah days end the day before the stats day, so the run still counts as
        // current on that day.
        assertEquals(7, s.streak)
        assertEquals(7, s.bestStreak)
        assertEquals(listOf("Obadiah", "John"), s.books.map { it.name })
        // John counts two chapters read, 3 and 4. The zero-time opening counts as a chapter read
        // even though it is not a reading day.
        assertEquals(2, s.books[1].chaptersRead)
        val earned = s.achievements.filter { it.earned }.map { it.id }
        assertEquals(listOf("first-day", "week", "streak", "book"), earned)
        // The month achievement is not earned, but it still reports progress: have is 8, the
        // number of reading days.
        assertEquals(8, s.achievements.first { it.id == "month" }.have)
        // A day missed breaks the run: two days on, no streak, the best stays.
        assertEquals(0 to 7, vm.readingStats("2024-03-13").let { it.streak to it.bestStreak })
        // readingTime takes seconds: 2700 s is 45 min, and 7500 s is 125 min, which is shown as 2
        // h 5 min.
        assertEquals("45 min", readingTime(2700))
        assertEquals("2 h 5 min", readingTime(7500))
    }

    @Test
    fun ratingIsDueOnlyAfterAWeekFiveDaysAndOncePerVersion() {
        // Milliseconds per day. now is day 1000, so first-use times can be placed whole days
        // before it.
        val day = 86_400_000L
        val now = 1_000 * day
        // The arguments are first use, reading days, time last asked, version asked for, current
        // version and now. Seven days since first use with five reading days is due.
        assertTrue(RatePrompt.due(now - 7 * day, 5, 0L, "", "2.0", now))
        // A first-use time of 0 is not due, even with nine reading days.
        assertFalse(RatePrompt.due(0L, 9, 0L, "", "2.0", now))
        // Six days is short of the week.
        assertFalse(RatePrompt.due(now - 6 * day, 9, 0L, "", "2.0", now))
        // Four reading days is short of five.
        assertFalse(RatePrompt.due(now - 9 * day, 4, 0L, "", "2.0", now))
        // The prompt was already asked for this same version, so it is not due even 200 days
        // later.
        assertFalse(RatePrompt.due(now - 999 * day, 9, now - 200 * day, "2.0", "2.0", now))
        // For an earlier version, the prompt waits 120 days from the last ask: 119 days is not
        // enough, and 120 days is.
        assertFalse(RatePrompt.due(now - 999 * day, 9, now - 119 * day, "1.0", "2.0", now))
        assertTrue(RatePrompt.due(now - 999 * day, 9, now - 120 * day, "1.0", "2.0", now))

        val vm = newVm()
        for (d in 1..5) vm.user.addReading(1, 1, 60, "2024-01-0$d")
        var asked = 0
        // The callback counts how many times the prompt is asked.
        runBlocking { vm.maybeAskForRating(now - 8 * day, 0L, "", "2.0", now) { asked++ } }
        assertEquals(0, asked)  // not on the Home door
        vm.openDoor(Door.HOME)
        runBlocking { vm.maybeAskForRating(now - 8 * day, 0L, "", "2.0", now) { asked++ } }
        assertEquals(1, asked)
        // Asking stores the version and the time of the ask under these pref keys.
        assertEquals("2.0", vm.prefs.getString("ratingAskedFor", null))
        assertEquals(now, vm.prefs.getLong("ratingAsked", 0L))
    }

    @Test
    fun shippedHelpParsesWithoutATranslatedCopy() {
        val ctx: AppContext = DesktopAppContext(home)
        // A language with no translated help is set, so the shipped copy is parsed. The finally
        // block restores en even if loading throws.
        Lang.code = "zh-Hans"
        val (intro, sections) = try { HelpGuide.load(ctx) } finally { Lang.code = "en" }
        Lang.code = "zh-Hans"
        val book = try { HelpTopics.load(ctx) } finally { Lang.code = "en" }
        assertTrue(intro.startsWith("This guide"))
        val titles = sections.map { it.key }
        // Every pane kind, the null topic and four named topics must each have a section in the
        // guide.
        val named = PaneKind.entries.map { HelpTopic.of(it) } + HelpTopic.of(null) +
            listOf(HelpTopic.NOTES, HelpTopic.STATS, HelpTopic.LAYERS, HelpTopic.SETTINGS)
        assertEquals(emptyList<String>(), named.filter { it !in titles })
        val keys = book.pages.map { it.key }.toSet()
        // The start list must be non-empty and name only existing pages.
        assertTrue(book.start.isNotEmpty() && keys.containsAll(book.start))
        book.pages.forEach { p ->
            assertTrue(keys.containsAll(p.see), p.key)
            assertTrue(p.icon in HelpTopics.ICONS, p.key)
            // more maps a guide section key to point numbers. Each number must lie in 1..n, where
            // n is the number of that section's lines starting with "- ".
            p.more.forEach { (key, nums) ->
                val points = sections.first { it.key == key }.lines.count { it.startsWith("- ") }
                assertTrue(nums.all { it in 1..points }, "${p.key} -> $key")
            }
            assertTrue(HelpTopics.moreLines(p, sections).isNotEmpty(), p.key)
        }
        assertTrue(book.pages.any { it.icon == "listen" } && book.pages.any { it.icon == "speech" })
    }

    @Test
    fun focusTimeEndsAtItsDeadlineOrWhenStopped() {
        val vm = newVm()
        vm.startFocus(30)
        assertTrue(vm.focusUntil > nowMillis())
        // Ending with false clears the deadline and leaves no message.
        vm.endFocus(false)
        assertEquals(0L, vm.focusUntil)
        assertNull(vm.message)
        // A zero-length focus ends by itself. The loop polls for up to five seconds for the
        // deadline to reset to 0.
        vm.startFocus(0)
        val end = nowMillis() + 5_000
        while (vm.focusUntil != 0L && nowMillis() < end) Thread.sleep(50)
        assertEquals(0L, vm.focusUntil)
        assertEquals("Your focus time is over", vm.message)
    }
}
