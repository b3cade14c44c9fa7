/*
 * Exercises the study panes against the data a view model loads from a temporary home: commentary
 * sections and their marked names, word studies of Strong's numbers, the word popup on the reading
 * page and the study pane's tables. Plain tests call the view model and top-level helpers inside
 * runBlocking. UI tests compose StudyApp or WordStudyDialog and use waitUntil for text that
 * appears only after loading. Verse ids pack book, chapter and verse, so 43003016 is John 3:16, as
 * the commentary headings confirm.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.LinkAnnotation
import com.tortabex.app.data.Commentaries
import com.tortabex.app.data.CommentarySection
import com.tortabex.app.data.Occurrence
import com.tortabex.app.data.Passage
import com.tortabex.app.model.VerseTarget
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StudyPanesTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    @Test
    fun commentaryOfAChapterWithItsNamesMarked() = runBlocking {
        val vm = newVm()
        // mhcc splits John 3 into three sections, starting at verses 1, 9 and 14; start holds the
        // packed verse id.
        val sections = vm.loadCommentary("mhcc", 43, 3)
        assertEquals(listOf(43003001, 43003009, 43003014), sections.map { it.start })
        // marks is indexed by section and then by paragraph. Each mark carries a name id and a
        // character range within that paragraph's text.
        val marks = vm.loadCommentaryNameMarks(sections, PanelState(43, 3))
        val first = sections[0].body.split("\n\n")[0]
        val nicodemus = vm.study.nameByUid("nicodemus")!!.id
        assertTrue(marks[0][0].any { it.id == nicodemus && first.substring(it.range) == "Nicodemus" })
        // The commentaries pack's own database has its chapter too.
        assertEquals(listOf(43003001), vm.loadCommentary("mhc", 43, 3).map { it.start })
        Commentaries.packChanged() // the open copy belongs to this test's home
        // commentaryHeading is given the current chapter. A range inside it reads as verses, a
        // single verse reads as Verse, and a range running into chapter 4 gets the full book and
        // chapter reference.
        assertEquals("Verses 1–8", commentaryHeading(vm, sections[0], 3))
        assertEquals("Verse 16", commentaryHeading(vm, CommentarySection(43003016, 43003016, ""), 3))
        assertEquals("John 3:36–4:2", commentaryHeading(vm, CommentarySection(43003036, 43004002, ""), 3))
    }

    @Test
    fun wordStudyOfAStrongsNumber() = runBlocking {
        val vm = newVm()
        // usesOf lists each verse where the number is tagged, as packed ids. words holds the
        // character ranges of the tagged words within that verse's text.
        val uses = usesOf(vm, "KJV", "G25")
        assertEquals(listOf(43003016, 45008028), uses.map { it.id })
        assertEquals("loved", uses[0].text.substring(uses[0].words.single()))
        // renderingsFor counts each distinct English rendering per version: here one "love" and
        // one "loved".
        assertEquals(listOf("KJV" to listOf("love" to 1, "loved" to 1)), renderingsFor("KJV", vm, "G25"))
        // Tagged words side by side read as one rendering.
        val o = Occurrence(1, "his only begotten Son", listOf(4..7, 9..16))
        assertEquals(listOf("only begotten" to 2), renderings(listOf(o, o)))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun wordStudyGoesAlongItsTrailAndBack() = runComposeUiTest {
        val vm = newVm()
        setContent { WordStudyDialog(vm, WordStudy("G3530", "KJV", "Nicodemus", 43003001)) {} }
        // The dialog fills in after loading, so the test waits for the use count before checking
        // the definition.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Used once").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("A Pharisee and ruler of the Jews who came to Jesus by night.").assertExists()
        // Clicks the first link annotation tagged G1218, which moves the dialog along its trail to
        // that entry.
        onNodeWithText("From: from G3534 and G1218").performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == "G1218" }
        onNodeWithText("Word study").assertExists()
        onNodeWithContentDescription("Back").performClick()
        // Back returns to the previous entry, whose title names the word the study began on.
        onNodeWithText("Word study: “Nicodemus”").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun tappedWordShowsItsAidsAndOpensItsStudy() = runComposeUiTest {
        val vm = newVm()
        vm.goTo(0, 43, 3, 1)
        vm.introDone()
        setContent { StudyApp(vm) }
        // Setting wordPop directly opens the popup without a tap. The fourth VerseTarget field
        // counts words from 0, so 8 is "Nicodemus" in "There was a man of the Pharisees, named
        // Nicodemus".
        vm.wordPop = WordPop(0, VerseTarget(43, 3, 1, 8), Offset(300f, 300f))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Person or place").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("A Pharisee and ruler of the Jews who came to Jesus by night.").assertExists()
        onNodeWithText("Word study").performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Word study: “Nicodemus”").fetchSemanticsNodes().isNotEmpty() }
        // Opening the word study closes the popup, so wordPop is back to null.
        assertEquals(null, vm.wordPop)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun studyPaneOpensATableAndItsPassage() = runComposeUiTest {
        val vm = newVm()
        vm.goTo(0, 43, 3, 1)
        // Opened before setContent, so the app composes with the study pane already showing.
        vm.openStudy(PaneKind.STUDY)
        vm.introDone()
        setContent { StudyApp(vm) }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Born again").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("3:2  Nicodemus").assertExists()
        // The pane is a lazy list, so "Feasts" has to be scrolled into composition before it can
        // be clicked.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Feasts"))
        onNodeWithText("Feasts").performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Passover (Pesach)").fetchSemanticsNodes().isNotEmpty() }
        // Clicking the Genesis 2:1-3 link opens a passage popup holding that reference.
        onNodeWithText("Genesis 2:1-3  ·  Exodus 20:8-11").performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == "Genesis 2:1-3" }
        assertEquals(Passage(1, 2, 1, 2, 3), vm.passagePop?.passage)
        vm.passagePop = null
        // Over the study pane, Points to Christ lists the chapter's verses that point to him.
        onAllNodesWithContentDescription("Back").onLast().performClick()
        // Moving to Psalm 23 with the pane open makes the list show that chapter's verse 1.
        vm.goTo(0, 19, 23, 1)
        onNodeWithText("Points to Christ").performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("1  The LORD is my shepherd; I shall not want.").fetchSemanticsNodes().isNotEmpty() }
    }
}
