/*
 * Checks that UserStore keeps highlights, notes, reading positions, strokes, reading time and
 * sketches in its database. Each store is opened with use, so it is closed before the next
 * UserStore on the same context reads the data back from disk. It also covers the snapshot taken
 * when the app's version code changes, and the upgrade of a store left at schema version 1 without
 * its sketch table.
 */
package com.tortabex.app.data

import com.tortabex.app.AppConfig
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Paper
import com.tortabex.app.model.Region
import com.tortabex.app.model.Sketch
import com.tortabex.app.model.TypedNote
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.exists
import java.nio.file.Files
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserStoreTest {
    private val ctx = DesktopAppContext(Files.createTempDirectory("user").toOkioPath())

    @Test
    fun highlightNoteAndLastReadComeBackAfterReopening() {
        // The entries name verses 16 and 17, which is why the verses check below expects 16..17.
        val hl = Highlight(7, 1, "KJV", 43, 3, 0x66FFEB3B, listOf(HighlightEntry(16, 0, 12), HighlightEntry(17, 4, 9)), 5)
        UserStore(ctx).use { u ->
            u.addHighlight(hl)
            u.setNote(43, 3, 16, 17, "For God so loved")
            // The same verse is then set to a blank note, which removes it, so only the 16-17 note
            // is left.
            u.setNote(43, 3, 18, 18, "gone soon")
            u.setNote(43, 3, 18, 18, " ")
            u.setLastRead(43, 3, 16)
        }
        UserStore(ctx).use { u ->
            assertEquals(listOf(hl), u.chapterHighlights(43, 3))
            assertEquals(16..17, u.chapterHighlights(43, 3).single().verses)
            // Text highlights belong to one version, so the KJV highlight doesn't show under WEB.
            assertEquals(emptyList<Highlight>(), u.loadText("WEB", 43, 3).second)
            assertEquals(mapOf(16 to TypedNote(16, 17, "For God so loved")), u.notes(43, 3))
            // Search matches regardless of case, and the two numbers bound the books, so John is
            // found within 40..66 and not within 1..39.
            assertEquals(listOf(16), u.searchNotes("god LOVED", 40, 66).map { it.verse })
            assertTrue(u.searchNotes("god", 1, 39).isEmpty())
            val last = u.lastRead()!!
            assertEquals(listOf(43, 3, 16), listOf(last.book, last.chapter, last.verse))
            assertNull(last.device)
        }
    }

    @Test
    fun strokeAddedThenRemovedLeavesItsUidForSync() {
        UserStore(ctx).use { u ->
            val layer = u.layers().single()
            // The margin stroke has no version, while its copy over the text is tied to KJV, so
            // loadMargin and loadText each return one of them.
            val pen = InkStroke(11, layer.id, null, 1, 1, Region.RIGHT, 0, false, -16777216, 2.5f, floatArrayOf(3f, 1.5f, -2f))
            val overText = pen.copy(id = 12, region = Region.TEXT, version = "KJV")
            u.addStroke(pen); u.addStroke(overText)
            val margin = u.loadMargin(1, 1).first.single()
            assertEquals(11L, margin.id)
            assertArrayEquals(pen.points, margin.points)
            assertEquals(listOf(12L), u.loadText("KJV", 1, 1).first.map { it.id })

            // Removing a stroke records its uid in the removed table, so sync can pass on the
            // deletion.
            u.removeStroke(11)
            assertTrue(u.loadMargin(1, 1).first.isEmpty())
            val db = u.writableDatabase
            assertEquals(1, db.rawQuery("SELECT uid FROM removed WHERE tbl = 'strokes'", null).use { it.count })
            // All dirty flags are cleared first, so the count after markAllChanged shows that it
            // flags each remaining stroke again, here only stroke 12.
            db.execSQL("UPDATE strokes SET dirty = 0")
            Sync.markAllChanged(db)
            assertEquals(1, db.rawQuery("SELECT id FROM strokes WHERE dirty = 1", null).use { it.count })
        }
    }

    @Test
    fun readingTimeCountsAsReadingDays() {
        UserStore(ctx).use { u ->
            u.addReading(19, 23, 15, "2024-05-01")
            u.addReading(19, 23, 30, "2024-05-01")
            u.addReading(43, 1, 15, "2024-05-03")
            assertEquals(listOf("2024-05-01" to 45, "2024-05-03" to 15), u.readingDays())
            assertEquals(mapOf(19 to 45, 43 to 15), u.bookSeconds())
            assertEquals(setOf(19023, 43001), u.readChapters())
        }
    }

    @Test
    fun aNewBuildSnapshotsTheDataBeforeOpeningIt() {
        // AppConfig is global, so the finally block resets it for the other tests.
        try {
            AppConfig.versionCode = 5; AppConfig.versionName = "5.0"
            UserStore(ctx).use { it.setLastRead(1, 1, 1) }
            AppConfig.versionCode = 6; AppConfig.versionName = "6.0"
            // Opening under a new version code writes a zip named after the new version name into
            // the backup folder.
            UserStore(ctx).close()
            assertTrue(DataSafety.backupDir(ctx).resolve("bible-study-before-6.0.zip").exists())
        } finally {
            AppConfig.versionCode = 0; AppConfig.versionName = ""
        }
    }

    @Test
    fun storeOfVersionOneGetsTheSketchTableAndKeepsItsData() {
        UserStore(ctx).use { u ->
            u.setNote(1, 1, 1, 1, "kept")
            // Dropping the table and setting version 1 makes the file look like a first-version
            // store.
            u.writableDatabase.execSQL("DROP TABLE sketches")
            u.writableDatabase.setVersion(1)
        }
        UserStore(ctx).use { u ->
            assertEquals(UserStore.VERSION, u.writableDatabase.getVersion())
            assertEquals("kept", u.notes(1, 1)[1]!!.text)
            // addSketch returns the stored sketch, which must equal what sketches() then lists.
            val s = u.addSketch(Sketch(0, "Map", Paper.GRID, 0, 0, 0, Sketch.START_HEIGHT, 5))
            assertEquals(listOf(s), u.sketches())
            // A ready-made page keeps the identity it is given.
            assertEquals("ready-5", s.uid)
        }
    }
}
