/*
 * Checks StudyRepository's lexicon, names, Strong's tags, red letters and commentary against the
 * bundled data. Verse ids are book*1000000 + chapter*1000 + verse. Word positions come from
 * StudyRepository.words, so Strong's tags, occurrences and text ranges all index the same split of
 * a verse.
 */
package com.tortabex.app.data

import com.tortabex.app.platform.DesktopAppContext
import java.nio.file.Files
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StudyRepositoryTest {
    private val ctx = DesktopAppContext(Files.createTempDirectory("study").toString().toPath())
    private val study = StudyRepository(ctx)

    /**
     * Holds only the verses the red-letter test passes in; verse 4 has no words of Jesus.
     */
    private val john3 = mapOf(
        3 to "Jesus answered and said unto him, Verily, verily, I say unto thee, Except a man be born again, he cannot see the kingdom of God.",
        4 to "Nicodemus saith unto him, How can a man be born when he is old? can he enter the second time into his mother's womb, and be born?",
        16 to "For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.",
    )

    @Test
    fun lexiconEntry() {
        // The lookup takes a lowercase, zero-padded key and returns the id as G25, while a plain
        // English word finds nothing.
        val e = study.lexicon("g0025")!!
        assertEquals("G25" to "agapáō", e.id to e.xlit)
        assertTrue(e.kjv.contains("love"))
        assertNull(study.lexicon("love"))
    }

    @Test
    fun namesOfAChapter() {
        val names = study.namesInChapter(43, 3)
        // Names come in the order the repository returns them. Nicodemus has a refCount of 3 in
        // this chapter, and the last entry, Jordan, is a place.
        assertEquals(listOf("Nicodemus", "God", "Jesus", "Moses", "Aenon", "John", "Salim", "Jordan"), names.map { it.name })
        assertEquals(3, names.first().refCount)
        assertTrue(names.last().place)
        // chapterNameStrongs maps a verse id to Strong's numbers to names, so the tagged word in
        // John 3:1 resolves to Nicodemus.
        assertEquals("Nicodemus", study.chapterNameStrongs(43, 3)[43003001]!!["G3530"]!!.name)
        // The verse id goes in with the number, and for John 1:28 G2491 resolves to
        // john-the-baptist.
        assertEquals("john-the-baptist", study.nameForStrong("G2491", 43001028)!!.uid)
        assertEquals(setOf(1, 2, 3, 26, 27), Christ.verses(ctx, 1, 1))
    }

    @Test
    fun strongsLineUpWithWords() {
        val text = john3.getValue(16)
        val words = StudyRepository.words(text)
        val tags = study.strongs("KJV", 43003016)
        // Index 3 of John 3:16 is "loved" (For, God, so, loved), and tags use the same positions,
        // with null for an untagged word such as "the".
        assertEquals("loved" to "G25", text.substring(words[3]) to tags[3])
        assertNull(tags[4]) // "the"
        // "wife's" is one word, so Eve is word 6 of Genesis 3:20
        val gen = "And Adam called his wife's name Eve; because she was the mother of all living."
        assertEquals("Eve", gen.substring(StudyRepository.words(gen)[6]))
        assertEquals("H2332", study.strongs("KJV", 1003020)[6])
        // The lambda supplies verse text by id, and every id other than John 3:16 gets the Romans
        // 8:28 line. Each use carries its text and the ranges of the tagged words.
        val uses = study.occurrences("KJV", "g25") { if (it == 43003016) text else "And we know that all things work together for good to them that love God" }
        assertEquals(listOf(43003016, 45008028), uses.map { it.id })
        assertEquals("love", uses[1].text.substring(uses[1].words.single()))
    }

    @Test
    fun redLettersOfJohn3() {
        // Returns ranges of red-letter text keyed by verse number, so verses without such text,
        // like 4, are not keys.
        val red = study.redLetters("KJV", 43, 3, john3)
        assertEquals(setOf(3, 16), red.keys)
        val r = red.getValue(3).single()
        // The range starts after "Jesus answered and said unto him, " and stops before the final
        // full stop.
        assertEquals("Verily, verily, I say unto thee, Except a man be born again, he cannot see the kingdom of God", john3.getValue(3).substring(r))
        assertEquals(0, red.getValue(16).single().first)
        assertTrue(study.redLetters("WEB", 43, 3, john3).isEmpty())
    }

    @Test
    fun builtInCommentary() {
        val sections = study.commentary(43, 3)
        // Sections span verse ids, so John 3 splits into verses 1-8, 9-13 and 14-18. Paragraphs in
        // a body are separated by blank lines.
        assertEquals(listOf(43003001 to 43003008, 43003009 to 43003013, 43003014 to 43003018), sections.map { it.start to it.end })
        assertTrue(sections.first().body.startsWith("Nicodemus was afraid"))
        assertEquals(2, sections.first().body.split("\n\n").size)
        assertTrue(study.commentary(19, 23).isEmpty())
    }
}
