/*
 * Tests word, Strong's-number and notes search, question answering, the search dialog, the
 * highlights list and the My notes list. The search helper calls searchHits for the KJV with a
 * current book, a scope state and the shared strongWords state. For Strong's searches, strongWords
 * receives the matched word ranges keyed by verse id. Each test writes notes, highlights and
 * bookmarks into vm.user on its own instance's view model before reading lists back.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.data.Passage
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.Region
import com.tortabex.app.model.SearchScope
import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SearchAndNotesTest {
    private val vm = StudyViewModel(DesktopHost(DesktopAppContext(Files.createTempDirectory("home").toOkioPath())))
    /**
     * searchHits fills this with the character ranges of words matched by a Strong's number, keyed
     * by the verse's packed id.
     */
    private val strongWords = mutableStateOf<Map<Int, List<IntRange>>>(emptyMap())

    /**
     * book is the current book used by the BOOK scope, and 43 is John.
     */
    private fun search(q: String, scope: SearchScope, notes: Boolean = false, book: Int = 43) =
        runBlocking { searchHits(notes, book, q, vm, "KJV", mutableStateOf(scope), strongWords) }

    @Test
    fun wordSearchKeepsToItsScope() {
        assertEquals(setOf(43), search("light", SearchScope.NT).map { it.book }.toSet())
        assertEquals(setOf(1), search("light", SearchScope.OT).map { it.book }.toSet())
        assertTrue(search("Nicodemus", SearchScope.OT).isEmpty())
        assertEquals(listOf(1, 4, 9), search("Nicodemus", SearchScope.BOOK).map { it.verse })
    }

    @Test
    fun notesSearchLeavesOutExcludedWords() {
        // The arguments are book, chapter, first verse, last verse and text.
        vm.user.setNote(1, 1, 3, 3, "Light on the first day")
        vm.user.setNote(43, 1, 5, 5, "The light in the darkness")
        vm.user.setNote(43, 3, 19, 21, "light and deeds")
        // The John 1:5 note mentions darkness, so it is left out.
        assertEquals(listOf(1 to 3, 43 to 19), search("light -darkness", SearchScope.ALL, notes = true).map { it.book to it.verse })
        // Matching ignores case, and the NT scope drops the Genesis note.
        assertEquals(listOf(19), search("LIGHT -darkness", SearchScope.NT, notes = true).map { it.verse })
        // A Strong's number typed in notes mode is searched as words of the notes.
        assertTrue(search("G2316", SearchScope.ALL, notes = true).isEmpty())
    }

    @Test
    fun strongsSearchMarksTheMatchedWords() {
        val hits = search("g2316", SearchScope.NT)
        // Verse ids pack book × 1,000,000 + chapter × 1000 + verse, so 43001001 is John 1:1.
        assertEquals(listOf(43001001, 43003016, 45008028), hits.map { VerseId.of(it.book, it.chapter, it.verse) })
        val john11 = hits.first().text
        // Both occurrences of "God" in John 1:1 tagged G2316 are marked.
        assertEquals(listOf("God", "God"), strongWords.value.getValue(43001001).map { john11.substring(it) })
        // The uppercase G is accepted like the lowercase one, and the OT scope finds no hits.
        assertTrue(search("G2316", SearchScope.OT).isEmpty())
    }

    @Test
    fun questionsAreAnsweredFromTheSearchDatabase() {
        // smart.search returns null when it has no answer, as for a general question or an empty
        // string.
        val birth = vm.smart.search("What does the Bible say about being born again?", listOf(vm.bible))!!
        assertEquals("Born again", birth.listTopic?.name)
        assertEquals(listOf(43003003, 43001012, 45008014), birth.key.take(3).map { it.id })
        val night = vm.smart.search("What did Jesus say to Nicodemus?", listOf(vm.bible))!!
        assertEquals("Jesus", night.name?.name)
        assertEquals(43003001, night.verses.first().id)
        assertEquals(listOf("His talk with Nicodemus"), night.groups.map { it.label })
        assertNull(vm.smart.search("what is the bible about", listOf(vm.bible)))
        assertNull(vm.smart.search("", listOf(vm.bible)))
        // As these cases show, a question needs a question word followed by more words, or a
        // question mark. A lone word or a Strong's number is not a question.
        assertTrue(isQuestion("who is Jesus") && isQuestion("born again?"))
        assertFalse(isQuestion("light") || isQuestion("what") || isQuestion("G2316"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun searchDialogFindsAndOpensAHit() = runComposeUiTest {
        setContent { StudyApp(vm) }
        fun searchLight() {
            // Setting searchRequested opens the dialog. Its text field is the node with a set-text
            // action.
            vm.searchRequested = true
            waitUntil { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction()).performTextInput("light")
            // The search waits for typing to pause.
            mainClock.advanceTimeBy(400)
            // Results are grouped by book with a count: 8 hits in Genesis.
            waitUntil(timeoutMillis = 5000) { onAllNodes(hasText("Genesis — 8")).fetchSemanticsNodes().isNotEmpty() }
        }
        searchLight()
        // Switching the scope reruns the search after the same typing pause.
        onNodeWithText("New Testament").performClick()
        mainClock.advanceTimeBy(400)
        waitUntil(timeoutMillis = 5000) { onAllNodes(hasText("John — 8")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Genesis — 8").assertDoesNotExist()
        // Opening a hit moves panel 0 to John 3 and closes the dialog.
        onNodeWithText("John 3:19").performClick()
        waitForIdle()
        assertEquals(43 to 3, vm.panels[0].book to vm.panels[0].chapter)
        onNodeWithText("John 3:19").assertDoesNotExist()
        searchLight()
        // The card button on the Genesis 1:3 row opens a passage pop-up for that verse.
        onNode(hasContentDescription("Show as a card") and hasParent(hasText("Genesis 1:3"))).performClick()
        assertEquals(Passage(1, 1, 3, 1, 3), vm.passagePop?.passage)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun highlightsListGoesToAndRemovesWhatTheStoreHolds() = runComposeUiTest {
        vm.user.addHighlight(Highlight(5, 1, "WEB", 43, 3, 0x66FFEB3B, listOf(HighlightEntry(16, 4, 16)), 10))
        vm.user.addHighlight(Highlight(6, 1, "KJV", 1, 1, 0x6642A5F5, listOf(HighlightEntry(3, 0, 13)), 20))
        setContent { HighlightsList(vm, 0) {} }
        waitUntil(timeoutMillis = 5000) { onAllNodes(hasText("John 3 · WEB")).fetchSemanticsNodes().isNotEmpty() }
        // Tapping a row opens that version and chapter in panel 0.
        onNodeWithText("16  God so loved").performClick()
        assertEquals(Triple("WEB", 43, 3), vm.panels[0].let { Triple(it.version, it.book, it.chapter) })
        onNodeWithText("3  And God said,").assertExists()
        // Newest first: the second button removes the older highlight.
        onAllNodesWithContentDescription("Remove highlight")[1].performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodes(hasText("John 3 · WEB")).fetchSemanticsNodes().isEmpty() }
        // Only id 6, the Genesis highlight, remains in the store.
        assertEquals(listOf(6L), vm.user.highlights().map { it.id })
    }

    @Test
    fun myNotesListsTheStoreInEachOrder() {
        vm.user.addHighlight(Highlight(1, 1, "KJV", 1, 1, 0x66FFEB3B, listOf(HighlightEntry(3, 0, 13)), 1000))
        vm.user.addBookmark(45, 8, 28)
        // The pause gives the note a later time than the bookmark, so the newest and oldest orders
        // are fixed.
        Thread.sleep(5)
        vm.user.setNote(43, 3, 16, 17, "Love")
        fun places(sort: MineSort) = vm.mine(MineList.ALL, sort).map { it.place }
        assertEquals(listOf("John 3:16–17", "Romans 8:28", "Genesis 1:3"), places(MineSort.NEWEST))
        assertEquals(listOf("Genesis 1:3", "Romans 8:28", "John 3:16–17"), places(MineSort.OLDEST))
        assertEquals(listOf("Genesis 1:3", "John 3:16–17", "Romans 8:28"), places(MineSort.BIBLE))
        // KIND order puts the bookmark first, then the highlight, then the note.
        assertEquals(listOf("Romans 8:28", "Genesis 1:3", "John 3:16–17"), places(MineSort.KIND))
        val notes = vm.mine(MineList.NOTES, MineSort.NEWEST)
        assertEquals(listOf("Love"), notes.map { it.item.text })
        // verseLoader returns a suspending loader. Run here, it gives the KJV text of both verses,
        // 16 and 17.
        val verses = runBlocking { verseLoader(notes.single(), vm, "KJV")(this) }
        assertTrue(verses.startsWith("For God so loved") && verses.contains("For God sent not his Son"))
        // A text box on a sketch page is a note, and makes the page one of your sketch pages.
        vm.user.saveText(MarginText(9, 1, 1001, 1, Region.LEFT, 0f, 0f, 200f, "Plan"))
        assertEquals(listOf("Sketch page" to "Plan", "John 3:16–17" to "Love"),
            vm.mine(MineList.NOTES, MineSort.NEWEST).map { it.place to it.item.text })
        // The sketch page's key is "s" followed by its number, 1001.
        assertEquals(listOf("s1001"), vm.mine(MineList.SKETCHES, MineSort.NEWEST).map { it.item.key })
    }
}
