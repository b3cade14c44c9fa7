/*
 * Drives the writing tools on Genesis 1, laid out as the reading page lays it out, and checks what
 * each gesture leaves in the view model's ink store and undo history. Strokes are fed to a
 * ReaderController as penStart, penMove and penEnd calls at the centres of chosen characters.
 * refresh then reloads pageInk so that ctl.ink shows the stored state. Further tests cover notes,
 * margin items, bookmarks, taps, margin resizing and the writing sound, plus full UI paths through
 * ImageComposeScene and StudyText.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeRight
import com.tortabex.app.data.Passage
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.tortabex.app.model.Edit
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.Region
import com.tortabex.app.model.TextStyleKey
import com.tortabex.app.model.Tool
import com.tortabex.app.model.VerseTarget
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.PcmOut
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WritingTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    /**
     * The view model is a field, so the helpers and the test on one instance share its tool,
     * layers, lock flags and undo history.
     */
    private val vm = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    /** Genesis 1 laid out as the page lays it out, with a controller whose view is the page itself (scale 1, no scroll). */
    private fun page(): ReaderController {
        // With Density 1, dp and pixels are equal, so offsets taken from the map can be used as
        // pointer positions unchanged.
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        val (d, paras, red) = buildChapterData("KJV", 1, 1, vm, true, TextStyleKey(), true)
        val l = layoutChapter(measurer, d, paras, red, TextStyleKey(), 1f, 1f, PageTheme.LIGHT, "Genesis", 1f)
        return ReaderController(vm, 0, vm.panels[0], ScrollState(0), MainScope()).apply {
            // The map pairs the layout with KJV Genesis 1's verse starts, so a character can be
            // found by verse and offset.
            map = PageMap(l, vm.verseStarts("KJV", 1, 1))
            refresh()
        }
    }

    private fun ReaderController.refresh() {
        // Tests call this after each change to the store before reading ctl.ink, so that ink
        // reflects what is saved.
        ink = vm.pageInk("KJV", 1, 1)
    }

    /** The middle of character [i] of verse [verse]'s text on the page. */
    private fun ReaderController.at(verse: Int, i: Int): Offset {
        // The second part of verseText's pair is the offset where the verse's text starts in the
        // laid-out chapter. boxAt then takes the box of the character at start + i.
        val (_, start) = map!!.verseText(verse)!!
        return map!!.boxAt(start + i).center
    }

    private fun ReaderController.stroke(vararg at: Pair<Int, Int>) {
        val pts = at.map { (v, i) -> at(v, i) }
        penStart(pts[0], 1f, null)
        // Each move is stamped 16 ms after the previous one, starting at 0 for the second point.
        pts.drop(1).forEachIndexed { i, p -> penMove(p, 1f, i * 16L) }
        penEnd()
        refresh()
    }

    @Test
    fun penStrokeIsKeptByItsWordsAndUndoneAndRedone() {
        val ctl = page()
        vm.tool = Tool.PEN
        // Three points along verse 3, at characters 4, 10 and 16, make one pen stroke anchored to
        // verse 3's text in KJV.
        ctl.stroke(3 to 4, 3 to 10, 3 to 16)
        val s = ctl.ink!!.strokes.single()
        assertEquals(Region.TEXT to "KJV", s.region to s.version)
        assertEquals(3, s.verse)
        // Drawn again where it was written, on the words it was written over.
        assertEquals(ctl.at(3, 4).x, ctl.render(s)!!.points[0], 0.5f)
        vm.undo()
        ctl.refresh()
        assertTrue(ctl.ink!!.strokes.isEmpty())
        vm.redo()
        // Redo restores the stroke with the same id, not a copy under a new one.
        assertEquals(listOf(s.id), vm.pageInk("KJV", 1, 1).strokes.map { it.id })
        // A new gesture after an undo leaves nothing to redo.
        vm.undo()
        ctl.stroke(4 to 4, 4 to 12)
        assertFalse(vm.canRedo)
    }

    @Test
    fun highlighterSnapsToTheWholeWordsItCrosses() {
        val ctl = page()
        vm.tool = Tool.HIGHLIGHTER
        // From inside "the" to inside "God" in "In the beginning God created".
        ctl.stroke(1 to 4, 1 to 12, 1 to 18)
        val h = ctl.ink!!.highlights.single()
        // The entry covers verse 1 from offset 3 to 20, that is from "the" through "God". The
        // stroke itself began inside "the" and ended inside "God".
        assertEquals(listOf(HighlightEntry(1, 3, 20)), h.entries)
        // Removing a highlight is itself one undo step, and undoing it brings back an equal
        // highlight.
        vm.removeHighlight(h)
        assertTrue(vm.pageInk("KJV", 1, 1).highlights.isEmpty())
        vm.undo()
        assertEquals(h, vm.pageInk("KJV", 1, 1).highlights.single())
        // The rule under it: a caret at a word's edge does not take the next word, a caret in a word takes it.
        assertEquals(3..19, wordsBetween("In the beginning God created", 3, 21))
        assertEquals(7..15, wordsBetween("In the beginning God created", 10, 10))
        assertNull(wordsBetween("In the beginning", 2, 3))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun highlighterDrawsAFreeStrokeOnceColourWholeWordsIsSwitchedOff() = runComposeUiTest {
        // The dialog is composed only so the setting can be switched through its own controls.
        setContent { SettingsDialog(vm, {}, {}, {}, {}) }
        onNodeWithText("Highlights").performClick()
        onNodeWithText("Colour whole words").performClick()
        val ctl = page()
        vm.tool = Tool.HIGHLIGHTER
        ctl.stroke(1 to 4, 1 to 12, 1 to 18)
        assertTrue(ctl.ink!!.highlights.isEmpty())
        // The same gesture as in the highlighter test is now stored as a stroke flagged
        // isHighlight instead of as a word highlight.
        assertTrue(ctl.ink!!.strokes.single().isHighlight)
    }

    @Test
    fun eraserTakesEveryStrokeItCrossesAsOneUndoStep() {
        val ctl = page()
        vm.tool = Tool.PEN
        ctl.stroke(2 to 2, 2 to 8)
        ctl.stroke(2 to 10, 2 to 16)
        vm.tool = Tool.ERASER
        // One eraser stroke crosses both pen strokes laid side by side in verse 2.
        ctl.stroke(2 to 3, 2 to 9, 2 to 15)
        assertTrue(ctl.ink!!.strokes.isEmpty())
        // The first undo brings back both erased strokes at once. Two more undo the two pen
        // strokes, which leaves nothing to undo.
        vm.undo()
        assertEquals(2, vm.pageInk("KJV", 1, 1).strokes.size)
        vm.undo()
        vm.undo()
        assertTrue(vm.pageInk("KJV", 1, 1).strokes.isEmpty())
        assertFalse(vm.canUndo)
    }

    @Test
    fun lockedLayerOrLockedInkRefusesNewInk() {
        val ctl = page()
        vm.tool = Tool.PEN
        vm.setLayerLocked(vm.activeLayer()!!.id, true)
        ctl.stroke(2 to 2, 2 to 12)
        assertTrue(ctl.ink!!.strokes.isEmpty())
        // In a fresh home the active layer is named "My Notes", as the refusal message shows.
        assertEquals("Layer “My Notes” is locked.", vm.message)
        vm.setLayerLocked(vm.activeLayer()!!.id, false)
        // With the layer unlocked again, inkLocked alone still refuses ink.
        vm.inkLocked = true
        ctl.stroke(2 to 2, 2 to 12)
        assertTrue(ctl.ink!!.strokes.isEmpty())
        vm.inkLocked = false
        ctl.stroke(2 to 2, 2 to 12)
        assertEquals(1, ctl.ink!!.strokes.size)
    }

    @Test
    fun strokeOnAHiddenLayerIsNotAmongTheVisibleOnes() {
        val first = vm.activeLayer()!!
        // addLayer makes the new layer the active one.
        val second = vm.addLayer("Sermon")
        assertEquals(second, vm.activeLayer())
        val doc = InkDoc(StudyInk.COMMENTARY, 43003016, 43003021)
        // The strokes are built straight from the model type rather than through the controller,
        // so the test chooses each stroke's layer.
        fun stroke(layer: Long) = InkStroke(vm.newId(), layer, null, doc.book, doc.chapter, Region.RIGHT, doc.verse, false, 0, 2f, floatArrayOf(0f, 1f, 2f))
        listOf(stroke(first.id), stroke(second.id)).forEach { vm.addItem(it) }
        vm.setLayerVisible(second.id, false)
        // studyInk returns only strokes on visible layers, so the stroke on the hidden second
        // layer is left out.
        assertEquals(listOf(first.id), vm.studyInk(doc).map { it.layerId })
        // The hidden layer stays hidden after the next start.
        assertFalse(StudyViewModel(DesktopHost(DesktopAppContext(home))).layers.first { it.id == second.id }.visible)
    }

    @Test
    fun noteIsSavedOnlyWhenChangedAndRemovedWhenEmptied() {
        val ctl = page()
        // A long press selects a word; a note on the selection opens on its verse.
        assertTrue(ctl.startTextSelect(ctl.at(5, 5)))
        ctl.endTextSelect()
        ctl.noteOnSelection()
        val draft = vm.noteDraft!!
        assertEquals(5, draft.start)
        draft.text = "The first day; see John 1:5"
        // Raising end to 6 widens the note to verses 5 and 6, stored as endVerse.
        draft.end = 6
        draft.save(vm)
        assertEquals("The first day; see John 1:5" to 6, vm.user.notes(1, 1)[5]!!.let { it.text to it.endVerse })
        val changes = vm.inkChanges
        // A second save with nothing changed must leave inkChanges where it was, showing nothing
        // was written.
        draft.save(vm)
        assertEquals(changes, vm.inkChanges)
        // Blank text counts as empty, so saving it removes the note.
        draft.text = "  "
        draft.save(vm)
        assertTrue(vm.user.notes(1, 1).isEmpty())
    }

    @Test
    fun picturesAndTextBoxesMoveAndResizeByDragAsOneStepEach() {
        val ctl = page()
        val layer = vm.activeLayer()!!.id
        val picture = MarginImage(vm.newId(), layer, 1, 1, Region.RIGHT, 10f, 300f, 100f, 50f, "p.png")
        val box = MarginText(vm.newId(), layer, 1, 1, Region.LEFT, -200f, 500f, 150f, "Day one")
        vm.addItem(picture)
        vm.addItem(box)
        ctl.refresh()
        vm.tool = Tool.SELECT
        // Under the SELECT tool, one drag is a penStart, a single move and a penEnd.
        fun drag(from: Offset, by: Offset) {
            ctl.penStart(from, 1f, null)
            ctl.penMove(from + by, 1f, 16L)
            ctl.penEnd()
            ctl.refresh()
        }
        // By its lower right corner the picture grows and keeps its shape; elsewhere it moves.
        drag(ctl.imageRect(picture).bottomRight, Offset(100f, 0f))
        assertEquals(200f to 100f, ctl.ink!!.images.single().let { it.width to it.height })
        // Grabbing 5 px inside the box's top-left corner moves the box, so y goes from 500 to 540.
        drag(ctl.textRect(box).topLeft + Offset(5f, 5f), Offset(0f, 40f))
        assertEquals(540f, ctl.ink!!.texts.single().y)
        // Two undos, one per drag, restore both items to their first values.
        vm.undo()
        vm.undo()
        assertEquals(listOf(picture), vm.pageInk("KJV", 1, 1).images)
        assertEquals(listOf(box), vm.pageInk("KJV", 1, 1).texts)
    }

    @Test
    fun bookmarkTogglesOnAndOff() {
        // toggleBookmark returns the new state: true when the bookmark is added, false when it is
        // removed.
        assertTrue(vm.toggleBookmark(19, 23, 1))
        assertEquals(setOf(1), vm.pageInk("KJV", 19, 23).bookmarks)
        assertFalse(vm.toggleBookmark(19, 23, 1))
        assertTrue(vm.user.bookmarks().isEmpty())
    }

    @Test
    fun tapsOpenTheVerseOrTheWordAndMarginsSnapWhenResized() {
        val ctl = page()
        val (_, start) = ctl.map!!.verseText(3)!!
        // A tap two characters before verse 3's text opens the verse sheet. A tap on character 5
        // of the text opens the word popup for word 1, counting from 0: "God" in "And God said".
        ctl.onTap(ctl.map!!.boxAt(start - 2).center)
        assertEquals(VerseTarget(1, 1, 3), vm.verseSheet)
        ctl.onTap(ctl.at(3, 5))
        assertEquals(VerseTarget(1, 1, 3, 1), vm.wordPop!!.target)
        // A margin dragged thinner than half the thinnest closes; a wide one stops at the widest.
        ctl.resizeMargin(false, -Page.MARGIN_MIN * 0.6f)
        ctl.endResize()
        assertEquals(0f, vm.marginRight)
        // -5000 on the left margin is far past any width, so the margin stops at MARGIN_MAX.
        ctl.resizeMargin(true, -5000f)
        ctl.endResize()
        assertEquals(Page.MARGIN_MAX, vm.marginLeft)
    }

    @Test
    fun writingSoundFollowsThePenAndStaysSilentWithoutALine() {
        val heard = ArrayList<Short>()
        // WritingSound is given a factory for its output. This one records every sample written,
        // and it locks heard because the test thread reads it too.
        val sound = WritingSound { _, _ ->
            object : PcmOut {
                override fun write(pcm: ShortArray, count: Int) = synchronized(heard) { repeat(count) { heard += pcm[it] } }
                override fun close() {}
            }
        }
        sound.start(WritingSound.Texture.PEN, 0f, 0f, 0L)
        for (t in 1..40) {
            // Forty moves 30 px and 16 ms apart give the pen a steady speed, while the real sleeps
            // give the sound time to be written.
            sound.move(t * 30f, 0f, 1f, t * 16L, 1f)
            Thread.sleep(5)
        }
        Thread.sleep(200)
        sound.stop()
        assertTrue(synchronized(heard) { heard.any { it.toInt() != 0 } })
        // A factory returning null leaves no output line, and start, move and stop must still
        // complete.
        val mute = WritingSound { _, _ -> null }
        mute.start(WritingSound.Texture.ERASER, 0f, 0f, 0L)
        Thread.sleep(100)
        mute.move(50f, 0f, 1f, 16L, 1f)
        mute.stop()
    }

    @Test
    fun penDraggedOverTheReadingPageLeavesAStrokeInTheStore() {
        vm.showIntro = false
        vm.writing = true
        vm.tool = Tool.PEN
        val scene = ImageComposeScene(1200, 800, Density(1f)) { StudyApp(vm) }
        try {
            var time = 0L
            // Each frame advances the scene clock by 16 ms, expressed in nanoseconds.
            fun frame() = scene.render(time++ * 16_000_000L)
            // Until the chapter is laid out on the page.
            repeat(60) { frame(); Thread.sleep(20) }
            scene.sendPointerEvent(PointerEventType.Press, Offset(500f, 450f), type = PointerType.Mouse)
            for (i in 1..12) {
                // Twelve moves 15 px apart, with a small vertical wobble from i % 3, give the
                // stroke several points.
                scene.sendPointerEvent(PointerEventType.Move, Offset(500f + i * 15f, 450f + (i % 3) * 6f), type = PointerType.Mouse)
                frame()
            }
            scene.sendPointerEvent(PointerEventType.Release, Offset(680f, 450f), type = PointerType.Mouse)
            frame()
        } finally {
            scene.close()
        }
        // loadText reads the store directly, so the stroke is checked where it is saved rather
        // than in the controller.
        val s = vm.user.loadText("KJV", 1, 1).first.single()
        assertTrue(s.points.size >= 3 * 8)
        vm.undo()
        assertTrue(vm.user.loadText("KJV", 1, 1).first.isEmpty())
        assertTrue(vm.canRedo)
        // Recording any edit, even an empty one, clears the redo history.
        vm.record(Edit(emptyList(), emptyList()))
        assertFalse(vm.canRedo)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun studyTextTakesFingerInkAndOpensItsReferences() = runComposeUiTest {
        val doc = InkDoc(StudyInk.COMMENTARY, 43003016, 43003021)
        var opened: Passage? = null
        setContent {
            Box(Modifier.testTag("study")) {
                StudyText("John 3:16", { opened = it }, vm = vm, doc = doc, book = vm.bible.books)
            }
        }
        vm.fingerDraw = true
        // With fingerDraw on, a touch swipe writes a stroke on the study text.
        onNodeWithTag("study").performTouchInput { swipeRight() }
        waitForIdle()
        val s = vm.studyInk(doc).single()
        // Study ink is stored in the RIGHT region at the document's verse, not against page text.
        assertEquals(Region.RIGHT to doc.verse, s.region to s.verse)
        assertTrue(s.points.size >= 6)
        // A plain touch click on the reference text opens John 3 through the callback instead of
        // drawing.
        onNodeWithTag("study").performTouchInput { click() }
        waitForIdle()
        assertEquals(43 to 3, opened!!.book to opened!!.chapter)
        // With finger drawing off a finger does not write.
        vm.fingerDraw = false
        onNodeWithTag("study").performTouchInput { swipeRight() }
        waitForIdle()
        assertEquals(1, vm.studyInk(doc).size)
        // A finger erasing, then a second finger landing: what it erased is still one undo step.
        vm.fingerDraw = true
        vm.tool = Tool.ERASER
        // Finger 0 goes down, finger 1 lands and lifts, then finger 0 lifts.
        onNodeWithTag("study").performTouchInput { down(0, center); down(1, centerRight); up(1); up(0) }
        waitForIdle()
        assertTrue(vm.studyInk(doc).isEmpty())
        vm.undo()
        assertEquals(1, vm.studyInk(doc).size)
    }
}
