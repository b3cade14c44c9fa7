/*
 * Drives StudyViewModel the way the app does. One test imports a picture and places it on a
 * laid-out page, adds a highlight and a note, writes a backup zip and restores it into a second
 * home. The others check automatic backup rotation and export a page to PDF and PNG. Each view
 * model gets its own temporary home, while tmp holds the files passed in and out. Restore finishes
 * asynchronously, so the tests poll the view model's message with waitFor.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Region
import com.tortabex.app.model.TextStyleKey
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.mkdirs
import java.nio.file.Files
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackupExportTest {
    /**
     * A new folder on each call keeps two view models in one test from sharing data.
     */
    private fun home() = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home())))
    private val tmp = Files.createTempDirectory("files").toOkioPath()

    /** A small picture file. */
    private fun picture(): PickedFile {
        // 60 by 30 pixels, so importImage reports a height-to-width ratio of 30/60 = 0.5.
        val bmp = Bitmap().apply { allocN32Pixels(60, 30); erase(0xFF3366CC.toInt()) }
        val f = tmp / "pic.png"
        fs.write(f) { write(Image.makeFromBitmap(bmp).encodeToData()!!.bytes) }
        return PickedFile(f.toString())
    }

    /** Genesis 1 laid out as the page lays it out, at scale 1. */
    private fun page(vm: StudyViewModel): ReaderController {
        // Density 1 makes points equal pixels, matching the scale-1 layout.
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        val (d, paras, red) = buildChapterData("KJV", 1, 1, vm, true, TextStyleKey(), true)
        val l = layoutChapter(measurer, d, paras, red, TextStyleKey(), 1f, 1f, PageTheme.LIGHT, "Genesis", 1f)
        // The controller gets the verse positions and the chapter's ink, which placePicture and
        // exportPage read.
        return ReaderController(vm, 0, vm.panels[0], ScrollState(0), MainScope()).apply {
            map = PageMap(l, vm.verseStarts("KJV", 1, 1))
            ink = vm.pageInk("KJV", 1, 1)
        }
    }

    private fun waitFor(what: () -> Boolean) {
        // After 20 seconds the check fails the test instead of letting it wait forever.
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun backupThenRestoreOnASecondHomeBringsBackHighlightNoteAndPicture() {
        val vm = newVm()
        val id = vm.newId()
        // Returns the stored file name, later looked up in imagesDir, together with the ratio.
        val (file, ratio) = vm.importImage(picture(), id)
        assertEquals(0.5f, ratio, 0.01f)
        // The placed picture is a margin item, which loadMargin returns in its second list after
        // the restore.
        val pic = page(vm).placePicture(id, file, ratio)!!
        val hl = Highlight(vm.newId(), vm.activeLayer()!!.id, "KJV", 1, 1, 0xFFFFE066.toInt(), listOf(HighlightEntry(1, 0, 2)), 5)
        vm.addItem(hl)
        vm.setNote(com.tortabex.app.model.VerseTarget(1, 1, 1), "In the beginning", 1)
        val zip = tmp / "backup.zip"
        vm.writeBackup(fs.sink(zip))

        val other = newVm()
        // This note exists only in the second home, and after the restore only verse 1 has a note.
        other.setNote(com.tortabex.app.model.VerseTarget(1, 1, 2), "Only here", 2)
        other.restore(PickedFile(zip.toString()))
        // restore returns before it finishes, and the message set at its end is what the test
        // waits for.
        waitFor { other.message != null }
        assertEquals("Restored from the backup", other.message)
        assertEquals(listOf(hl), other.user.chapterHighlights(1, 1))
        assertEquals(listOf(1), other.user.notes(1, 1).keys.toList())
        assertEquals(listOf(pic), other.user.loadMargin(1, 1).second)
        assertTrue(other.imagesDir.resolve(file).exists())
        // Layers come across as well, so the restored highlight's layer id still matches.
        assertEquals(vm.layers.toList(), other.layers.toList())
        // What was there first is kept in a safety copy.
        assertTrue(other.appBackupDir.listFiles()!!.any { it.name.startsWith("bible-study-before-restore-") })

        // A zip that is no backup changes nothing.
        val junk = tmp / "junk.zip"
        fs.write(junk) { writeUtf8("not a zip") }
        other.message = null
        // A file that isn't a zip ends with a "Couldn't restore" message and leaves the data
        // restored earlier as it was.
        other.restore(PickedFile(junk.toString()))
        waitFor { other.message != null }
        assertTrue(other.message!!.startsWith("Couldn't restore"))
        assertEquals(listOf(hl), other.user.chapterHighlights(1, 1))
    }

    @Test
    fun automaticBackupKeepsTheNewestFiveAndLeavesOtherBackups() {
        val vm = newVm()
        val folder = (tmp / "picked").mkdirs()
        // The rotation is checked in the app's backup folder (null folder argument) and again in a
        // picked folder.
        for (dir in listOf(vm.appBackupDir.mkdirs(), folder)) {
            fs.write(dir / "my-backup-2024-01-01.zip") { writeUtf8("by hand") }
            // Seven runs named for days 1 to 7 leave days 3 to 7: the two oldest automatic backups
            // are deleted, and the hand-made file, whose name doesn't follow the automatic
            // pattern, is kept.
            for (day in 1..7) runBlocking {
                vm.autoBackup(folder.toString().takeIf { dir == folder }, "bible-study-auto-2024-02-0$day.zip")
            }
            val names = dir.listFiles()!!.map { it.name }.sorted()
            assertEquals(listOf("bible-study-auto-2024-02-03.zip", "bible-study-auto-2024-02-04.zip", "bible-study-auto-2024-02-05.zip",
                "bible-study-auto-2024-02-06.zip", "bible-study-auto-2024-02-07.zip", "my-backup-2024-01-01.zip"), names)
        }
    }

    @Test
    fun pdfAndPngExportsDrawThePageWithItsInkOrOneLayer() {
        val vm = newVm()
        val ctl = page(vm)
        val l = ctl.map!!.l
        val other = vm.addLayer("Other")
        // A line across the right margin at height 300, on the first layer.
        val first = vm.layers.first().id
        // The points are given relative to the top of verse 1's line, so the stroke lands at page
        // height 300, from x 20 to 200.
        vm.addItem(InkStroke(vm.newId(), first, null, 1, 1, Region.RIGHT, 1, false, 0xFFC62828.toInt(), 6f,
            floatArrayOf(20f, 300f - ctl.map!!.verseLineTop(1), 200f, 300f - ctl.map!!.verseLineTop(1))))
        // Reloads the page ink so the controller draws the new stroke.
        ctl.ink = vm.pageInk("KJV", 1, 1)
        // The exported width is the text column plus both margins.
        val w = Page.COL_W + vm.marginLeft + vm.marginRight
        val h = l.height
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        fun export(name: String, pdf: Boolean, layer: Long? = null): ByteArray {
            val f = tmp / name
            exportPage(MainScope(), ExportRequest(PickedFile(f.toString()), pdf, layer), ctl, ctl.map!!, ctl.ink,
                NotesPlaced(emptyList(), emptyMap()), PageTheme.LIGHT, measurer, emptyMap(), "Genesis 1")
            return fs.read(f) { readByteArray() }
        }
        val pdf = export("page.pdf", true)
        assertEquals("%PDF", pdf.decodeToString(0, 4))
        // One A4 sheet for each 814 points of page, the page as wide as the sheet.
        assertEquals(ceil(h * 595f / w / 814f).toInt(), Regex("/Type /Page ").findAll(pdf.decodeToString()).count())

        // The PNG scale is at most 2, and lower when needed to keep the image within 16 million
        // pixels with 44 added to the height; for example, w 1000 and h + 44 = 4000 give sqrt(4) =
        // 2.
        val k = min(2f, sqrt(16_000_000f / (w * (h + 44f))))
        fun pixel(png: ByteArray): Int {
            val img = Image.makeFromEncoded(png)
            // The image measures w·k by (h + 44)·k pixels.
            assertEquals((w * k).toInt() to ((h + 44f) * k).toInt(), img.width to img.height)
            val bmp = Bitmap.makeFromImage(img)
            // Samples the point 100 into the right margin at height 300, which lies on the red
            // stroke.
            return bmp.getColor(((vm.marginLeft + Page.COL_W + 100f) * k).toInt(), (300f * k).toInt())
        }
        // With every layer drawn, the sampled pixel is exactly the stroke's colour.
        assertEquals(0xFFC62828.toInt(), pixel(export("page.png", false)))
        // The other layer's export leaves this layer's ink out.
        assertNotEquals(0xFFC62828.toInt(), pixel(export("other.png", false, other.id)))
    }
}
