package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import com.tortabex.app.data.AzCategory
import com.tortabex.app.data.Packs
import com.tortabex.app.data.Passage
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BibleAzTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    @Test
    fun indexFilesEverySourceUnderItsSubject() = runBlocking {
        val index = newVm().azIndex()
        // A name and a topic with one title make one entry; a name's entry is found by its id.
        val moses = index.find("Moses")!!
        assertEquals(listOf(9L) to listOf(3L), moses.names.map { it.id } to moses.topics)
        assertEquals("eve", index.forName(3)?.key)
        // Other names of a subject lead to it; a "see" headword points at its entry; a left-out aid has none.
        assertEquals("word", index.find("Logos")?.key)
        assertEquals("jesus", index.forDictionary(5)?.key)
        assertNull(index.forAidId("symbol:water"))
        // A category lists only its own entries; a search puts the best match first.
        val places = index.search("", AzCategory.PLACES).map { it.key }
        assertTrue("jordan" in places && "adam" !in places)
        assertEquals("adam", index.search("ada", null).first().key)
    }

    @Test
    fun withoutTheAzPackOnlyTheBundledSourcesMakeEntries() = runBlocking {
        Packs.hideBuiltIn = true
        try {
            val index = newVm().azIndex()
            // "The Word" has a plan and an article but no source, so it is left out with the pack.
            assertNull(index.forKey("word"))
            assertEquals("The land in which God planted the garden where he put the first man.", index.forKey("eden")!!.summary)
        } finally {
            Packs.hideBuiltIn = false
        }
    }

    @Test
    fun subjectsOfTheOpenChapterPutItsNamesFirst() = runBlocking {
        val vm = newVm()
        vm.goTo(0, 43, 3, 1)
        val keys = ChapterSubjectsLoader(vm, vm.panels[0], vm.azIndex())(this).map { it.key }
        assertEquals(keys.distinct(), keys)
        assertEquals(listOf("god", "jesus", "nicodemus"), keys.take(3).sorted())
        // Aids come after: "born again" leads to the new birth, the left-out "water" to nothing.
        assertTrue(keys.indexOf("new birth") > 2 && "baptism" in keys && "water" !in keys)
    }

    @Test
    fun articleTextLinksSubjectsAndReferences() {
        val topics = ArrayList<String>()
        val passages = ArrayList<Passage>()
        val text = azLinked("See [[new birth|New birth]], *born again*, John 3:3.", newVm().bible.books, Color.Blue, { passages += it }) { topics += it }
        assertEquals("See New birth, born again, John 3:3.", text.text)
        text.getLinkAnnotations(0, text.length).forEach { (it.item as LinkAnnotation.Clickable).linkInteractionListener!!.onClick(it.item) }
        assertEquals(listOf("new birth"), topics)
        assertEquals(listOf(Passage(43, 3, 3, 3, 3)), passages)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aSearchOpensAnArticleWhoseLinksLeadOn() = runComposeUiTest {
        val vm = newVm()
        vm.goTo(0, 19, 23, 1)
        setContent {
            AzPane(vm, vm.panels[0])
            AzPopupHost(vm)
        }
        waitUntil(timeoutMillis = 10_000) { vm.azCached() != null }
        onNodeWithText("People").performClick()
        onNodeWithText("People, A to Z").assertExists()
        onNodeWithTag("azSearch").performTextInput("nicod")
        waitForIdle()
        onNodeWithText("Nicodemus").performClick()
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("A Pharisee who came to Jesus by night").assertExists() }.isSuccess }
        // The verses that name him, shown on a tap; a reference shows its passage on a card, whose verse opens it in the panel.
        onNodeWithTag("azArticle").performScrollToKey("mentioned")
        onNodeWithText("In 3 verses").performClick()
        onNodeWithTag("azArticle").performScrollToKey("v43003009")
        onNodeWithText("John 3:9").performClick()
        val onCard = hasText("How can these things be?", substring = true) and hasAnyAncestor(hasTestTag("passageCard"))
        waitUntil(timeoutMillis = 10_000) { runCatching { onNode(onCard).assertExists() }.isSuccess }
        onNode(onCard).performClick()
        waitForIdle()
        assertEquals(43 to 3, vm.panels[0].book to vm.panels[0].chapter)
        // A linked subject shows in the popup, which opens its article.
        onNodeWithTag("azArticle").performScrollToKey("b1")
        onNodeWithText("Nicodemus asked", substring = true).performFirstLinkClick { (it.item as? LinkAnnotation.Clickable)?.tag == "az:new birth" }
        onNodeWithTag("azPopOpen").performClick()
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("Born again, of water and of the Spirit").assertExists() }.isSuccess }
        assertNull(vm.azPop)
        assertNotNull(vm.azItem)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun anArticleShowsItsPictureAndMapAndAPlaceItsPhoto() = runComposeUiTest {
        val vm = newVm()
        val index = runBlocking { vm.azIndex() }
        vm.azItem = index.forKey("eden")
        setContent { AzPane(vm, vm.panels[0]) }
        // The picture shows once its file is read and decoded; its caption names it.
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithContentDescription("The LORD God planted", substring = true).assertExists() }.isSuccess }
        // The map is drawn under it, captioned with its title.
        onNodeWithTag("bibleMap").assertExists()
        onNodeWithText("The rivers of Eden").assertExists()
        vm.azItem = index.forKey("jordan")
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithContentDescription("The river Jordan").assertExists() }.isSuccess }
        onNodeWithTag("bibleMap").assertDoesNotExist()
        onNodeWithText("The river Jordan · Photo: A placeholder, not a photograph, public domain").assertExists()
    }
}
