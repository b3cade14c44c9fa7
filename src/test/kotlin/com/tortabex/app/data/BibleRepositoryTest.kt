/*
 * Checks BibleRepository, Commentaries and RefLinks against the bundled data through a
 * DesktopAppContext rooted in a fresh temporary directory. The assertions pin exact verse text,
 * counts, ids and vote numbers, so they hold only for that data. They cover chapter reading,
 * scoped search with excluded words, cross references, commentary packs being unpacked and
 * removed, reference parsing, and saving and restoring imported versions. The last test changes
 * the shared BibleRepository.ALL list through restoreImported, addImported and removePack.
 */
package com.tortabex.app.data

import com.tortabex.app.model.CrossRef
import com.tortabex.app.model.Heading
import com.tortabex.app.model.SearchScope
import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.readText
import com.tortabex.app.platform.writeText
import java.nio.file.Files
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BibleRepositoryTest {
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own temporary directory.
     */
    private val ctx = DesktopAppContext(Files.createTempDirectory("bible").toOkioPath())
    private val kjv = BibleRepository(ctx, BibleRepository.KJV)

    @Test
    fun chapterVersesBooksAndHeadings() {
        val john3 = kjv.chapter(43, 3)
        assertEquals((1..36).toList(), john3.map { it.verse })
        // Index 15 is verse 16, because the list is zero-based.
        assertTrue(john3[15].text.startsWith("For God so loved the world, that he gave his only begotten Son"))
        assertEquals(66, kjv.books.size)
        assertEquals("Psalms" to 150, kjv.book(19).let { it.name to it.chapters })
        assertEquals(listOf(Heading(1, "Jesus and Nicodemus"), Heading(22, "John's last witness to Christ")), kjv.headings(43, 3))
    }

    @Test
    fun searchKeepsToItsScopeAndDropsExcludedWords() {
        // The mixed-case query still matches, and the NT scope finds John although book 1 is
        // passed, so the book argument only narrows BOOK scope.
        val nt = kjv.search("only BEGOTTEN", SearchScope.NT, 1).map { "${it.book} ${it.chapter}:${it.verse}" }
        assertEquals(listOf("43 1:14", "43 1:18", "43 3:16", "43 3:18"), nt)
        assertTrue(kjv.search("only begotten", SearchScope.OT, 43).isEmpty())
        // John's four "begotten" verses each lose to one excluded word (1:14 glory, 1:18 bosom,
        // 3:18 condemned), leaving only 3:16.
        assertEquals(listOf(16), kjv.search("begotten -condemned -glory -bosom", SearchScope.BOOK, 43).map { it.verse })
        // LIKE's wildcards in a query are plain characters.
        assertTrue(kjv.search("100%", SearchScope.ALL, 1).isEmpty())
        // Splitting trims the text and collapses runs of spaces: " light -dark  of men -x" becomes
        // "light of men" with the excluded words dark and x.
        assertEquals("light of men" to listOf("dark", "x"), BibleRepository.splitExcluded(" light -dark  of men -x"))
        // Whole words only: not "sword" (Gen 3:24) nor "words" (John 3:34).
        assertEquals(listOf(VerseId.of(43, 1, 1), VerseId.of(43, 1, 14)), kjv.versesWithAny(listOf("word", "nosuch")))
    }

    @Test
    fun crossReferencesComeMostVotedFirstWithTheirText() {
        val refs = kjv.crossRefs(VerseId.of(1, 1, 1))
        // The top reference from Genesis 1:1 is John 1:1–3 with 120 votes, and it carries the text
        // of its first verse.
        assertEquals(CrossRef(VerseId.of(43, 1, 1), VerseId.of(43, 1, 3), 120, "In the beginning was the Word, and the Word was with God, and the Word was God."), refs.first())
        // John 3:16 and Romans 8:32 each have exactly one reference, with 80 and 70 votes.
        assertEquals(listOf(80, 70), listOf(kjv.crossRefs(VerseId.of(43, 3, 16)), kjv.crossRefs(VerseId.of(45, 8, 32))).map { it.single().votes })
    }

    @Test
    fun commentaryChapterFromThePackDatabase() {
        assertTrue(Commentaries.available(ctx, "mhc"))
        assertFalse(Commentaries.available(ctx, "nosuch"))
        val gen1 = Commentaries.chapter(ctx, "mhc", 1, 1)
        assertEquals(listOf(VerseId.of(1, 1, 1) to VerseId.of(1, 1, 31)), gen1.map { it.start to it.end })
        assertEquals(2, gen1.single().body.split("\n\n").size)
        assertTrue(Commentaries.chapter(ctx, "mhc", 43, 3).single().body.startsWith("In this chapter we have, I. Christ's discourse with Nicodemus"))
        // A chapter with no commentary section gives an empty list.
        assertTrue(Commentaries.chapter(ctx, "mhc", 1, 2).isEmpty())
        // Its references are found and read as passages.
        val links = RefLinks.find(gen1.single().body, kjv.books).map { it.passage }
        assertEquals(listOf(Passage(18, 35, 10, 35, 10), Passage(19, 119, 130, 119, 130), Passage(58, 11, 3, 11, 3)), links)

        // Reading a chapter has left an unpacked copy in the database directory.
        val copy = ctx.getDatabasePath("commentary_mhc_v0.db")
        assertTrue(copy.exists())
        Commentaries.removeUnpacked(ctx)
        assertFalse(copy.exists())
        // After removeUnpacked, reading again still works, because the copy is made anew from the
        // pack.
        assertEquals(1, Commentaries.chapter(ctx, "mhc", 1, 1).size)
    }

    @Test
    fun refLinksFindBooksPastFalseStartsAndRanges() {
        val text = "In 1 Kings 3:5 and Rom 8:28-30, see Psalm 23; not Chapter 3."
        val links = RefLinks.find(text, kjv.books)
        assertEquals(listOf("1 Kings 3:5", "Rom 8:28-30", "Psalm 23"), links.map { text.substring(it.start, it.end) })
        // A reference with no verse, such as Psalm 23, spans verses 1 to 999 of its chapter;
        // "Chapter 3" is skipped because "Chapter" is not a book.
        assertEquals(listOf(Passage(11, 3, 5, 3, 5), Passage(45, 8, 28, 8, 30), Passage(19, 23, 1, 23, 999)), links.map { it.passage })
    }

    @Test
    fun importedVersionsAreSavedAndRestored() {
        // A backup's imported Bible is copied into bibles/ and read from there.
        val backup = ctx.cacheDir.resolve("backup").also { Files.createDirectories(it.toNioPath()) }
        // kjv.books is read before the copy, since the copy needs the KJV database file on disk.
        ctx.getDatabasePath("kjv_v1.db").also { kjv.books }.let { Files.copy(it.toNioPath(), backup.resolve("mine.db").toNioPath()) }
        val online = BibleVersion("ONL", "Online", "/elsewhere/onl.db", "", "", "", imported = true, online = 7)
        val mine = BibleVersion("MINE", "Mine", "/elsewhere/mine.db", "(c)", "", "", imported = true)
        // The written JSON has no imported field, yet the restored versions come back as imported.
        backup.resolve("imported.json").writeText("""[${json(mine)},${json(online)}]""")
        BibleRepository.restoreImported(ctx, backup.resolve("imported.json").readText(), backup, kjv.books)

        val restored = BibleRepository.ALL.filter { it.imported }
        assertEquals(listOf("MINE", "ONL"), restored.map { it.code })
        // The asset path "/elsewhere/mine.db" is replaced by the copy under filesDir/bibles.
        assertEquals(ctx.filesDir.resolve("bibles").resolve("mine.db").toString(), restored[0].asset)
        assertEquals("In the beginning God created the heaven and the earth.", BibleRepository(ctx, restored[0]).verseText(1001001))
        // The online version starts empty, with the books of the Bible it was restored beside.
        val onl = BibleRepository(ctx, restored[1])
        assertEquals(66, onl.books.size)
        assertTrue(onl.chapter(1, 1).isEmpty())
        // Restoring also writes bibles/imported.json, which lists MINE.
        assertTrue(ctx.filesDir.resolve("bibles").resolve("imported.json").readText().contains("\"MINE\""))

        // A language pack's version is not saved, and goes with its pack.
        val pk = ctx.filesDir.resolve("bibles").resolve("pk-es.db").also { it.writeText("") }
        BibleRepository.addImported(ctx, BibleVersion("PK", "Pack", pk.toString(), "", "", "", imported = true, pack = "es"))
        // A version with a pack set is not written to imported.json.
        assertFalse(ctx.filesDir.resolve("bibles").resolve("imported.json").readText().contains("\"PK\""))
        BibleRepository.removePack(ctx, "es")
        // removePack drops PK from ALL and deletes its file, leaving the restored versions as they
        // were.
        assertEquals(listOf("MINE", "ONL"), BibleRepository.ALL.filter { it.imported }.map { it.code })
        assertFalse(pk.exists())
    }

    /**
     * Builds only the five fields shown, straight from the values, with no escaping of quotes.
     */
    private fun json(v: BibleVersion) =
        """{"code":"${v.code}","name":"${v.name}","asset":"${v.asset}","copyright":"${v.copyright}","online":${v.online}}"""
}
