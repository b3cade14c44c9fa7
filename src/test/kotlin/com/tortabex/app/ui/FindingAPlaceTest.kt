/*
 * Tests the ways a reader finds a place. These are the book picker dialog and its reading and note
 * marks, the version sheet, verse comparison across versions, passage cards, cross-references,
 * tabs and parallel panels, and keyboard shortcuts. newVm shares one home directory within a test
 * and hides the intro. addWeb writes a small SQLite file holding the full books table but only two
 * verses, then registers it as the imported version "WEB". Tests use it to see how a version
 * lacking most verses is handled. Verse ids are book × 1,000,000 + chapter × 1000 + verse, so
 * 43003017 is John 3:17.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.withKeysDown
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.BibleVersion
import com.tortabex.app.data.Passage
import com.tortabex.app.model.ChapterData
import com.tortabex.app.model.Edit
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Region
import com.tortabex.app.model.VerseTarget
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import java.nio.file.Files
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class FindingAPlaceTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home))).also { it.showIntro = false }

    /** A second version on the device: Psalm 23:1 and Romans 8:32 of the World English Bible. */
    private fun addWeb(vm: StudyViewModel) {
        val file = home.resolve("web.db").toString()
        vm.ctx.sql.open(file, create = true).use { db ->
            db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT NOT NULL, osis TEXT NOT NULL, chapters INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE verses (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT)")
            // Every book row is copied from the bundled Bible, so WEB knows all books and chapter
            // counts although it holds only two verses.
            for (b in vm.bible.books) db.execSQL("INSERT INTO books VALUES (?, ?, ?, ?)", arrayOf<Any?>(b.id, b.name, b.osis, b.chapters))
            db.execSQL("INSERT INTO verses VALUES (19, 23, 1, 'Yahweh is my shepherd; I shall lack nothing.')")
            // The doubled quote is how SQL writes an apostrophe inside a string literal.
            db.execSQL("INSERT INTO verses VALUES (45, 8, 32, 'He who didn''t spare his own Son, but delivered him up for us all')")
        }
        BibleRepository.addImported(vm.ctx, BibleVersion("WEB", "World English Bible", file, "", "", "", imported = true))
    }

    @Test
    fun pickerGoesToAVerse() = runComposeUiTest {
        val vm = newVm()
        var closed = false
        setContent { BookPickerDialog(vm) { closed = true } }
        onNodeWithText("Psalms").performClick()
        onNodeWithText("23").performClick()
        // The chapter's verses are read in the background.
        waitUntil { onAllNodesWithText("4").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("4").performClick()
        waitForIdle()
        val p = vm.panels[0]
        // Choosing verse 4 moves panel 0 to Psalm 23, keeps the verse in pendingVerse and calls
        // the close callback.
        assertEquals(listOf(19, 23, 4), listOf(p.book, p.chapter, p.pendingVerse))
        assertTrue(closed)
    }

    @Test
    fun pickerRules() = runComposeUiTest {
        val vm = newVm()
        // Psalm 119 is past 30, so the grid opens near it and chapter 1 is not shown.
        vm.goTo(0, 19, 119, 1)
        vm.user.addReading(19, 118, 30)
        setContent { BookPickerDialog(vm) {} }
        // The chapter grid of the book being read starts near its chapter when that is past 30.
        onNodeWithText("Psalms").performClick()
        onNodeWithText("119").assertExists()
        onNodeWithText("1").assertDoesNotExist()
        // Read chapters are ticked: reading time in Psalms 118 counts under 19 * 1000 + 118.
        val read = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Read")
        onNode(hasContentDescription("Psalms 118") and read).assertExists()
        onNode(hasContentDescription("Psalms 119") and read).assertDoesNotExist()
        // A book of one chapter goes straight to its verses.
        onNodeWithContentDescription("Back").performClick()
        onNodeWithText("Obadiah").performClick()
        onNodeWithText("Obadiah 1").assertExists()
    }

    @Test
    fun marksShowVisibleLayersAndNotes() {
        val vm = newVm()
        val layer = vm.user.layers().first()
        vm.user.addStroke(InkStroke(1, layer.id, null, 19, 23, Region.TEXT, 4, false, -16777216, 2f, floatArrayOf(0f, 1f, 1f), "KJV"))
        vm.user.setNote(19, 23, 2, 3, "green pastures")
        val idx = MarkerIndex.load(vm.user)
        // layers keeps only listed layers that have marks in the book or chapter asked about. The
        // stroke in Psalm 23 counts for book 19 but not for Psalm 22, and a layer id missing from
        // the list gives nothing.
        assertEquals(listOf<Long?>(layer.id), idx.layers(listOf(layer.id), 19))
        assertEquals(emptyList<Long?>(), idx.layers(listOf(layer.id), 19, 22))
        assertEquals(emptyList<Long?>(), idx.layers(listOf(layer.id + 1), 19, 23))
        // The note covers verses 2 to 3 of Psalm 23, so verse 3 counts and verse 4 does not.
        assertTrue(idx.hasNote(19) && idx.hasNote(19, 23) && idx.hasNote(19, 23, 3))
        assertFalse(idx.hasNote(19, 23, 4) || idx.hasNote(19, null, 2))
        // The repeated layer id gives one colour and null gives none, while the final flag comes
        // back as the note mark.
        val marks = bookPickerMarks(mapOf(layer.id to 0xFF2266AAL), listOf(layer.id, layer.id, null), true)
        assertEquals(Marks(listOf(Color(0xFF2266AA)), true), marks)
    }

    @Test
    fun versionSheetSwitchesThePanel() = runComposeUiTest {
        val vm = newVm()
        vm.introDone()
        addWeb(vm)
        setContent { StudyApp(vm) }
        // Tapping the panel's version name opens the sheet, where each version carries the tag
        // "version-" plus its id.
        onNodeWithText("KJV").performClick()
        onNodeWithTag("version-WEB").performClick()
        waitForIdle()
        assertEquals("WEB", vm.panels[0].version)
        // The chosen version is also remembered as lastBibleVersion.
        assertEquals("WEB", vm.lastBibleVersion)
    }

    @Test
    fun compareMarksTheWordsThatDiffer() {
        val vm = newVm()
        addWeb(vm)
        val web = ChapterData("WEB", 19, 23, vm.text("WEB").chapter(19, 23))
        val text = web.verses[0].text
        // Keyed by verse number, the ranges point into WEB's text of verse 1 at the words that
        // differ from the KJV.
        assertEquals(listOf("Yahweh", "lack nothing"), verseDiffs(vm, "KJV", 19, 23, web).getValue(1).map { text.substring(it) })
        val rows = vm.compareVerse(VerseTarget(19, 23, 1), "KJV")
        assertEquals(listOf("KJV", "WEB"), rows.map { it.first })
        // The row of the version compared against has no differences marked.
        assertTrue(rows[0].third.isEmpty())
        // A version without the verse is left out.
        assertEquals(listOf("KJV"), vm.compareVerse(VerseTarget(43, 3, 16), "KJV").map { it.first })
    }

    @Test
    fun passageCardText() {
        val vm = newVm()
        val layer = vm.user.layers().first()
        vm.user.addHighlight(Highlight(5, layer.id, "KJV", 43, 3, 0xFFFFEB3B.toInt(), listOf(HighlightEntry(16, 4, 7))))
        val colors = CardColors(Color.White, Color.Gray, Color.Blue, Color.Black, Color.Red)
        // Passage(43, 3, 16, 3, 17) runs from John 3:16 to 3:17.
        val card = vm.passageCard(CardSpec(Passage(43, 3, 16, 3, 17), "KJV"), colors)
        assertTrue(card.text.text.startsWith("John 3:16–17 · KJV\n16 For God so loved"))
        assertEquals(listOf(43003016, 43003017), card.verses.map { it.id })
        // verseAt maps a character offset to its verse. "condemn" lies in 3:17, while an offset
        // inside the header maps to no verse.
        assertEquals(43003017, card.verseAt(card.text.text.indexOf("condemn"))!!.id)
        assertEquals(null, card.verseAt(card.headerEnd - 2))
        // The highlight on "God" of 3:16 is coloured in.
        val god = card.text.text.indexOf("God")
        assertTrue(card.text.spanStyles.any { it.start == god && it.end == god + 3 && it.item.background.alpha > 0f })
        // A passage that runs into the next chapter numbers its verses with their chapter there.
        val across = vm.passageCard(CardSpec(Passage(1, 1, 31, 2, 1), "KJV"), colors).text.text
        assertTrue(across.contains("1:31 And God saw") && across.contains("2:1 Thus the heavens"))
    }

    @Test
    fun verseDetailsShowCrossReferencesAndTheirCards() = runComposeUiTest {
        val vm = newVm()
        vm.verseSheet = VerseTarget(43, 3, 16)
        setContent { StudyApp(vm) }
        onNodeWithText("Cross-references").performClick()
        onNodeWithText("Romans 8:32").performClick()
        onNodeWithTag("passageCard").assertExists()
        onNodeWithText("32 He that spared not", substring = true).assertExists()
        // Previews come from the version being read, where it has the verse.
        addWeb(vm)
        // WEB has Romans 8:32, so the preview uses WEB's text.
        assertEquals("He who didn't spare his own Son, but delivered him up for us all", vm.crossRefsOf(VerseTarget(43, 3, 16), "WEB")[0].preview)
        // WEB lacks John 1:1, so that preview falls back to the KJV.
        assertTrue(vm.crossRefsOf(VerseTarget(1, 1, 1), "WEB")[0].preview.startsWith("In the beginning was the Word"))
        assertEquals("John 1:1–3", vm.refLabel(43001001, 43001003))
        // A range across chapters names the chapter on both sides.
        assertEquals("Genesis 3:17–4:2", vm.refLabel(1003017, 1004002))
    }

    @Test
    fun newTabAndSecondPanelKeepTheOldPlace() {
        val vm = newVm()
        addWeb(vm)
        vm.goTo(0, 43, 3, 16)
        // newTab leaves the old tab on John 3 and makes the new tab, index 1, active on Psalm 23.
        vm.newTab(19, 23, 1)
        assertEquals(listOf(43, 3), vm.tabs[0].panels[0].let { listOf(it.book, it.chapter) })
        assertEquals(1, vm.activeTab)
        assertEquals(listOf(19, 23), vm.panels[0].let { listOf(it.book, it.chapter) })
        // The parallel panel opens at the same chapter in the other version on the device.
        vm.openParallel()
        assertEquals(listOf("KJV", "WEB"), vm.panels.map { it.version })
        assertEquals(listOf(19, 23), vm.panels[1].let { listOf(it.book, it.chapter) })
        vm.closePanel(0)
        assertEquals(listOf("WEB"), vm.panels.map { it.version })
        // Closing the only panel left still leaves one panel.
        vm.closePanel(0)
        assertEquals(1, vm.panels.size)
    }

    @Test
    fun shortcutsUndoRedoAndTurnTheChapter() = runComposeUiTest {
        val vm = newVm()
        val stroke = InkStroke(vm.newId(), vm.user.layers().first().id, null, 43, 3, Region.RIGHT, 0, false, -16777216, 2f, floatArrayOf(1f, 2f, 1f))
        vm.addItem(stroke)
        // The edit records the stroke as added, so undo removes it and redo puts it back.
        vm.record(Edit(listOf(stroke), emptyList()))
        val focus = FocusRequester()
        // The window hands its keys to the view model the same way.
        setContent { Box(Modifier.size(20.dp).focusRequester(focus).onKeyEvent(vm::onKeyEvent).focusable()) }
        // Focus is requested once the content is idle, so the key events reach onKeyEvent.
        runOnIdle { focus.requestFocus() }
        // Ctrl+Z undoes the stroke, and Ctrl+Shift+Z below redoes it.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        assertTrue(vm.user.loadMargin(43, 3).first.isEmpty())
        onRoot().performKeyInput { withKeysDown(listOf(Key.CtrlLeft, Key.ShiftLeft)) { pressKey(Key.Z) } }
        assertEquals(listOf(stroke.id), vm.user.loadMargin(43, 3).first.map { it.id })
        vm.goTo(0, 43, 3, 1)
        // Alt+Right turns panel 0 from chapter 3 to chapter 4.
        onRoot().performKeyInput { withKeyDown(Key.AltLeft) { pressKey(Key.DirectionRight) } }
        assertEquals(4, vm.panels[0].chapter)
    }
}
