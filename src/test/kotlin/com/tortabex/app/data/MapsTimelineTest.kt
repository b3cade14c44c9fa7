package com.tortabex.app.data

import com.tortabex.app.platform.DesktopAppContext
import java.nio.file.Files
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MapsTimelineTest {
    private val ctx = DesktopAppContext(Files.createTempDirectory("maps").toString().toPath())

    @Test
    fun mapsAndPicturesOfAChapter() {
        assertEquals(listOf("john"), BibleMaps.forChapter(ctx, 43, 1).map { it.id })
        assertTrue(BibleMaps.forChapter(ctx, 19, 23).isEmpty())
        val (map, spot) = BibleMaps.inChapter(ctx, 43, 3).single()
        assertEquals(setOf("Aenon", "Salim", "Jordan"), spot.focus)
        // A map in the text shown as a picture leads back to its map and verse.
        val picture = BibleMaps.asPicture(map, spot)
        assertEquals(Triple(43, 3, 23), Triple(picture.book, picture.chapter, picture.verse))
        assertEquals(map to spot, BibleMaps.ofPicture(ctx, picture))
        val lamb = Illustrations.inChapter(ctx, 43, 1).single()
        assertEquals(Triple(29, "illustrations/43-1-29.webp", 36), Triple(lamb.verse, lamb.asset, lamb.lookVerse))
        assertEquals(listOf("John", "Jesus"), lamb.labels.map { it.text })
        assertEquals(lamb, Illustrations.byFile(ctx, "43-1-29"))
    }

    private fun person(id: Int, father: Int?, birth: Int?, death: Int?, year: Int) =
        Genealogy.parse(listOf(id, "P$id", "P$id", "", father ?: "", "", "", birth ?: "", death ?: "", "", year, "g", 0, "", "")
            .joinToString("\t"))!!

    @Test
    fun familyRowsAndTheirBars() {
        val g = Genealogy(listOf(
            person(1, null, -100, -30, -100), person(2, 1, -70, -10, -70), person(3, 1, null, null, -65),
            person(4, 1, null, null, -65), person(5, 2, -40, 20, -40), person(6, 5, -10, 50, -10),
        ))
        val rows = Timeline.family(g, g.byId.getValue(5))
        // The line of fathers down to the person, the person's child, then the uncles beside the line.
        assertEquals(listOf(1, 2, 5, 6, 3, 4), rows.map { it.person.id })
        assertEquals(listOf(true, true, true, false, false, false), rows.map { it.gold })
        assertEquals(listOf(null, 0, 1, 2, 0, 0), rows.map { it.parent })
        // The uncles have no dates, so their spans run on an estimate and stay open.
        assertEquals(Triple(-65, 5, true), rows[4].let { Triple(it.from, it.to, it.openEnd) })
        val bars = Timeline.familyBars(rows)
        // Leaf brothers of one span share a bar; a bar takes the first row free when it starts.
        assertEquals(listOf(listOf(0), listOf(1), listOf(2), listOf(3), listOf(4, 5)), bars.map { it.members })
        assertEquals(listOf(0, 1, 3, 0, 2), bars.map { it.row })
        assertEquals(listOf(2, 5, 6), Timeline.family(g, g.byId.getValue(5), up = 1).map { it.person.id })
        assertTrue(Timeline.lineToJesus(g).isEmpty())
    }

    @Test
    fun bundledLineAndEmpireLanes() {
        val line = Timeline.lineToJesus(Genealogy.get(ctx))
        assertEquals(listOf("Adam", "Seth"), line.take(2).map { it.person.name })
        assertEquals("Jesus Christ", line.last().person.title)
        assertTrue(line.withIndex().all { (i, r) -> r.parent == (if (i == 0) null else i - 1) })
        val empires = Era.all(ctx).filter { it.kind == "empire" }.associate { it.name to it.lane }
        // Babylon rose before Assyria fell, so it takes a second lane; Persia and Rome reuse the first.
        assertEquals(mapOf("Egypt" to 0, "Assyria" to 0, "Babylon" to 1, "Persia" to 0, "Greece" to 1, "Rome" to 0), empires)
        assertEquals("626–539 BC", Era.all(ctx).first { it.name == "Babylon" }.years)
    }
}
