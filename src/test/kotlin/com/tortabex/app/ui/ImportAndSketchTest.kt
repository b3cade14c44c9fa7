/*
 * Tests bringing Bibles in from files and working with sketch pages. Imports run in the background
 * and report only through vm.message. The import helper therefore clears the message, starts the
 * import, polls until a message appears and returns it as the outcome. The parse tests cover USFM,
 * OSIS, Zefania and a database in the app's own schema, checking verse text, book names, headings,
 * paragraph starts and red-letter ranges. The sketch test creates a page from a template, draws on
 * it through a ReaderController and then checks that a synced page joins the list.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.tortabex.app.data.BibleImport
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.ImportStudy
import com.tortabex.app.model.Paper
import com.tortabex.app.model.Sketch
import com.tortabex.app.model.Tool
import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.fs
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportAndSketchTest {
    /**
     * Built once per test instance, over its own temporary home.
     */
    private val vm = StudyViewModel(DesktopHost(DesktopAppContext(Files.createTempDirectory("home").toOkioPath())))
    private val tmp = Files.createTempDirectory("files").toOkioPath()

    /**
     * Writes the text as UTF-8 into the temp directory and wraps its path as a PickedFile, as a
     * file picker would.
     */
    private fun file(name: String, text: String): PickedFile = PickedFile((tmp / name).also { fs.write(it) { writeUtf8(text) } }.toString())

    /**
     * Polls every 20 ms and fails with "timed out" after 20 seconds.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun import(files: List<PickedFile>, code: String): String {
        // The message is cleared first, so a message left by an earlier import isn't taken as this
        // import's result.
        vm.message = null
        vm.importBible(files, code, "Sample", "")
        waitFor { vm.message != null }
        return vm.message!!
    }

    @Test
    fun importedUsfmBibleOpensAndShowsItsVerse() {
        val usfm = file("mateo.usfm", """
            \id MAT
            \h Mateo
            \c 5
            \s1 Las bienaventuranzas
            \p
            \v 1 Viendo la multitud, subió al monte.
            \v 2 Y abriendo su boca les enseñaba, diciendo:
            \p
            \v 3 \wj Bienaventurados los pobres en espíritu,\wj* porque de ellos es el reino.\f + \ft Una nota.\f*
        """.trimIndent())
        // Once imported under the code RVM, the version also becomes the active panel's version.
        assertEquals("Sample is ready to read", import(listOf(usfm), "RVM"))
        assertEquals("RVM", vm.panels[vm.activePanel].version)
        val text = vm.text("RVM")
        // Verse 3 loses its \wj markers and its footnote, leaving only the readable text.
        assertEquals("Bienaventurados los pobres en espíritu, porque de ellos es el reino.", text.verseText(VerseId.of(40, 5, 3)))
        // The \h line supplies the book's name.
        assertEquals("Mateo", text.book(40).name)
        // Its study data: the paragraphs and the words of Jesus its file marks.
        assertEquals(setOf(1, 3), vm.study.paragraphStarts("RVM", 40, 5))
        val verses = text.chapter(40, 5).associate { it.verse to it.text }
        // Only verse 3 has a red range, from the \wj span at its start. Verses 1 and 2 have none.
        assertEquals(mapOf(3 to listOf(0..37)), vm.study.redLetters("RVM", 40, 5, verses))

        // The bundled Bible cannot be replaced, and files with no verses bring nothing in.
        assertTrue(import(listOf(usfm), "KJV").startsWith("Couldn't import"))
        assertTrue(import(listOf(file("empty.usfm", "\\id GEN\n\\c 1\n")), "EMP").startsWith("Couldn't import"))
    }

    @Test
    fun osisAndZefaniaFilesAndAnAppDatabaseComeIn() {
        // Verse 16 is a contained verse, and verse 17 is a milestone marked by sID and eID. The q
        // who="Jesus" span and the note test red letters and note removal.
        val osis = """<osis><osisText><div type="book" osisID="John"><title type="main">Juan</title>
            <chapter osisID="John.3"><title>New birth</title><p><verse osisID="John.3.16">For God so loved the world,</verse>
            <verse sID="John.3.17" osisID="John.3.17"/><q who="Jesus" marker="">I came<note>a note</note> to save</q> it.<verse eID="John.3.17"/></p>
            </chapter></div></osisText></osis>"""
        val zef = """<XMLBIBLE><BIBLEBOOK bnumber="1" bname="Génesis"><CHAPTER cnumber="1"><CAPTION>Creación</CAPTION>
            <VERS vnumber="1">En el principio<NOTE>n</NOTE> creó Dios.</VERS></CHAPTER></BIBLEBOOK></XMLBIBLE>"""
        // parse receives the file names and an opener per index: index 0 opens the OSIS text and
        // index 1 the Zefania text, and both are merged into one result.
        val p = BibleImport.parse(listOf("a.xml", "b.xml")) { Buffer().writeUtf8(if (it == 0) osis else zef) }
        // Notes are dropped, and the milestone verse's text is gathered from between its start and
        // end markers.
        assertEquals(mapOf(VerseId.of(43, 3, 16) to "For God so loved the world,", VerseId.of(43, 3, 17) to "I came to save it.",
            VerseId.of(1, 1, 1) to "En el principio creó Dios."), p.verses)
        assertEquals(mapOf(43 to "Juan", 1 to "Génesis"), p.names)
        // The chapter title and CAPTION each become a heading at the chapter's first verse.
        assertEquals(listOf(VerseId.of(43, 3, 16) to "New birth", VerseId.of(1, 1, 1) to "Creación"), p.headings)
        assertEquals(mapOf(VerseId.of(43, 3, 17) to listOf(0..3)), p.red)

        // A database in the app's own schema: its study data borrows the King James paragraphs.
        val db = vm.ctx.getDatabasePath("kjv_v${BibleRepository.DB_VERSION}.db")
        vm.text("KJV").chapter(1, 1)
        assertEquals("Sample is ready to read", import(listOf(PickedFile(db.toString())), "KJ2"))
        // KJ2's study data gives the same paragraph starts as KJV's.
        assertEquals(vm.study.paragraphStarts("KJV", 1, 1), vm.study.paragraphStarts("KJ2", 1, 1))
        val v = BibleRepository.ALL.first { it.code == "KJ2" }
        // Dropping red_letters leaves KJ2's study data unbuilt. importTodo must then rebuild it,
        // as isBuilt confirms.
        vm.ctx.sql.open(v.asset).use { it.execSQL("DROP TABLE red_letters") }
        runBlocking { vm.importTodo(listOf(v)) }
        assertTrue(vm.ctx.sql.open(v.asset, true).use { ImportStudy.isBuilt(it) })
    }

    @Test
    fun sketchPageFromATemplateIsWrittenOnAndListed() {
        // Creating the page runs asynchronously, so the test waits for the list and for panel 0 to
        // show a sketch book.
        vm.newSketch(sketchTemplates.first { it.id == "study" }, 0)
        waitFor { vm.sketches.isNotEmpty() && Sketch.isSketch(vm.panels[0].book) }
        val s = vm.sketches.single()
        assertEquals("Passage study" to Paper.LINED, s.name to s.paper)
        // The study template brings four margin texts.
        assertEquals(4, vm.loadSketchMarginTexts(s).size)
        assertEquals(listOf(s.name), vm.mine(MineList.SKETCHES, MineSort.NEWEST).map { it.item.text })

        // The pen writes on it as on a page, ink of no version.
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        val l = sketchLayout(measurer, s, PageTheme.LIGHT, 1f)
        // The height is START_HEIGHT scaled from the sketch's WIDTH to the page column width
        // COL_W, within half a pixel.
        assertEquals(Sketch.START_HEIGHT * Page.COL_W / Sketch.WIDTH, l.height, 0.5f)
        // The controller on panel 0 gets a page map built from this layout, so pen offsets land on
        // the sketch.
        val ctl = ReaderController(vm, 0, vm.panels[0], ScrollState(0), MainScope()).apply { map = PageMap(l, IntArray(0)) }
        vm.tool = Tool.HIGHLIGHTER
        // A highlighter stroke from (200, 400) to (300, 420).
        ctl.penStart(Offset(200f, 400f), 1f, null)
        ctl.penMove(Offset(300f, 420f), 1f, 16)
        ctl.penEnd()
        val ink = vm.loadSketchInkAndImages(s).first
        assertEquals(listOf(""), ink.filter { it.isHighlight }.map { it.version })

        // A sketch page that a sync put in the store shows in the list.
        vm.user.addSketch(s.copy(name = "From the tablet", uid = ""))
        // Reporting a sync makes the view model reread sketches from the store.
        vm.sketchesSynced(vm.user.writableDatabase)
        waitFor { vm.sketches.size == 2 }
    }
}
