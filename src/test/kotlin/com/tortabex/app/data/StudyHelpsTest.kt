/*
 * Checks the aids offered for a tapped word, and the chapter reading helps and study tables, all
 * read from the bundled data for a fresh context. Aids.at takes a word index into the verse text
 * and an AidSwitches set, so the same word yields an aid or nothing depending on which kinds are
 * switched on.
 */
package com.tortabex.app.data

import com.tortabex.app.platform.DesktopAppContext
import java.nio.file.Files
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StudyHelpsTest {
    private val ctx = DesktopAppContext(Files.createTempDirectory("helps").toString().toPath())
    private val study = StudyRepository(ctx)
    private val john31 = "There was a man of the Pharisees, named Nicodemus, a ruler of the Jews:"

    @Test
    fun aidsOfATappedWord() {
        // Every kind is on; the checks below copy this set with one kind turned off.
        val all = AidSwitches(hard = true, names = true, customs = true, symbols = true)
        // Words count from 0, so in john31 index 8 is Nicodemus, 6 is Pharisees and 4 is "of".
        val name = Aids.at(ctx, study, "KJV", 43003001, john31, 8, all).single()
        assertEquals(AidKind.NAME, name.first.kind)
        assertEquals("nicodemus", (name.second as NameEntry).uid)
        assertEquals("custom:pharisees", (Aids.at(ctx, study, "KJV", 43003001, john31, 6, all).single().second as AidEntry).id)
        // Switched off, a kind is neither offered nor marked; an untagged word has no aid.
        assertTrue(Aids.at(ctx, study, "KJV", 43003001, john31, 6, all.copy(customs = false)).isEmpty())
        assertTrue(Aids.at(ctx, study, "KJV", 43003001, john31, 4, all).isEmpty())
        // A phrase of several words is marked whole.
        val v3 = "Jesus answered and said unto him, Verily, verily, I say unto thee, Except a man be born again, he cannot see the kingdom of God."
        // marks gives character ranges keyed by verse number; with names off, only spans of the
        // other kinds remain.
        val marks = Aids.marks(ctx, study, "KJV", 43, 3, listOf(3 to v3), all.copy(names = false)).getValue(3)
        assertEquals(listOf("Verily", "verily", "born again"), marks.map { v3.substring(it.range) })
    }

    @Test
    fun readingHelpsOfAChapter() {
        // A Speaker pairs a verse number with who speaks, here Nicodemus at verse 2 of John 3.
        assertEquals(Speaker(2, "Nicodemus"), ReadingHelps.speakers(ctx, 43, 3).first())
        // John 1 has one event told in four accounts, while John 3 has none.
        val witness = ReadingHelps.sameEvents(ctx, 43, 1).single()
        assertEquals(4, witness.accounts.size)
        assertTrue(ReadingHelps.sameEvents(ctx, 43, 3).isEmpty())
        // Genesis 1 has the note on the whole book and the one on its first chapters, in file order.
        val notes = ReadingHelps.backgrounds(ctx, 1, 1)
        assertEquals(listOf("Background", "In its time"), notes.map { it.label })
        // Each link holds start and end offsets into the note's text.
        val (from, to) = notes[0].links.single()
        assertEquals("John 1:1-3", notes[0].text.substring(from, to))
        assertEquals(16, Glance.get(ctx, 43, 3)!!.keyVerse)
    }

    @Test
    fun studyTablesWithTheirPassages() {
        val passover = KingsFeasts.feasts(ctx).first { it.name == "Passover" }
        // Passage reads book, start chapter, start verse, end chapter, end verse, so this one is
        // Exodus 12:1 to 12:28.
        assertEquals(Passage(2, 12, 1, 12, 28), passover.read.first().passage)
        assertEquals("John 1:29", passover.read[1].label)
        assertEquals(40, KingsFeasts.kings(ctx).first { it.name == "David" }.years)
        assertEquals(5, KingsFeasts.offerings(ctx).size)
        assertEquals(Passage(19, 23, 1, 23, 1), KingsFeasts.godNames(ctx).first { it.key == "yhwh-roi" }.verse!!.passage)
        val judah = KingsFeasts.tribes(ctx).first { it.key == "judah" }
        // jacob is nullable; for Judah it spans Genesis 49:8-12.
        assertEquals(Passage(1, 49, 8, 49, 12), judah.jacob!!.passage)
        assertEquals("The royal tribe", judah.known)
    }
}
