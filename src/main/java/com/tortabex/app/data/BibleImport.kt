/*
 * Reads Bible text from USFM, OSIS or Zefania files, or copies a database already in the app's
 * schema, and saves it as an imported version. parse feeds every file into one Reader. The Reader
 * turns markers and tags into calls to startVerse, add, redOn, paragraph and addHeading, and
 * stores a verse each time endVerse runs. save writes the resulting Parsed into a new database
 * through install. install builds the file under a .part name, renames it into place only when
 * writing succeeds, and then lists the version.
 */
package com.tortabex.app.data

import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.XmlPull
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.renameTo
import com.tortabex.app.platform.sink
import com.tortabex.app.ui.tr
import okio.Path
import okio.Source
import okio.buffer

/**
 * Brings a Bible in from files: USFM (one or more books, `\id`, `\c`, `\v`, `\p`, `\s`, `\wj`),
 * OSIS XML and Zefania XML, or a database in the app's own schema. The text is saved as an
 * imported version in `filesDir/bibles`, where the backup finds it.
 */
object BibleImport {
    /** The verse id the app uses everywhere. */
    fun vid(book: Int, chapter: Int, verse: Int): Int = VerseId.of(book, chapter, verse)

    /** What was read from the files. */
    class Parsed(
        /** Verse id to text, in the order read. */
        val verses: Map<Int, String>,
        /** The books' own names, by book number. */
        val names: Map<Int, String>,
        /** Section headings, each with the verse it stands over. */
        val headings: List<Pair<Int, String>>,
        /** The verses that begin a paragraph; null when the files mark none. */
        val paragraphs: Set<Int>?,
        /** The words of Jesus: per verse id, runs of word indexes (as [StudyRepository.words] counts them). */
        val red: Map<Int, List<IntRange>>,
    )

    /** Reads the files [names] (opened by index with [open]) as one Bible. */
    fun parse(names: List<String>, open: (Int) -> Source): Parsed {
        // One Reader serves all files, so book and chapter carry over from one file to the next; a
        // USFM file without \id continues the previous file's book.
        val r = Reader()
        names.indices.forEach { i ->
            val text = open(i).buffer().use { it.readUtf8() }.removePrefix("\uFEFF")
            // The BOM is already stripped, so a file whose first non-blank character is '<' is
            // read as XML and any other as USFM; the choice is made per file, so the kinds can be
            // mixed.
            if (text.trimStart().startsWith("<")) r.xml(text) else r.usfm(text)
        }
        return r.parsed()
    }

    /** Saves [parsed] as the imported version [code], builds its study data with [build] and lists it. */
    fun save(
        ctx: AppContext, parsed: Parsed, code: String, name: String, copyright: String,
        books: List<BookInfo>, build: (SqlDb, Parsed) -> Unit,
    ): BibleVersion {
        // Checked before install runs, so an empty import creates no file and throws with this
        // message.
        require(parsed.verses.isNotEmpty()) { tr("No Bible text was found in these files") }
        return install(ctx, code, name, copyright) { tmp ->
            ctx.sql.open(tmp.toString(), create = true).use { db ->
                db.beginTransaction()
                // If any insert fails, endTransaction runs without setTransactionSuccessful, which
                // rolls the rows back; the exception then reaches install, which deletes the .part
                // file.
                try {
                    for (sql in SCHEMA) db.execSQL(sql)
                    // A book name read from the files wins over the one in books; every entry of
                    // books gets a row, even one with no verses in the files.
                    for (b in books) db.execSQL("INSERT INTO books (id, name, osis, chapters) VALUES (?, ?, ?, ?)",
                        arrayOf(b.id, parsed.names[b.id] ?: b.name, b.osis, b.chapters))
                    for ((id, text) in parsed.verses) db.execSQL("INSERT OR REPLACE INTO verses (book, chapter, verse, text) VALUES (?, ?, ?, ?)",
                        arrayOf(VerseId.book(id), VerseId.chapter(id), VerseId.verse(id), text))
                    for ((id, text) in parsed.headings) db.execSQL("INSERT INTO headings (book, chapter, verse, text) VALUES (?, ?, ?, ?)",
                        arrayOf(VerseId.book(id), VerseId.chapter(id), VerseId.verse(id), text))
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // build runs after the commit on the same open database, so it sees every row
                // above; if it throws, install still deletes the .part file and moves nothing in.
                build(db, parsed)
            }
        }
    }

    /** Saves a Bible database in the app's own schema ([source]) as the imported version [code]. */
    fun saveAppDb(
        ctx: AppContext, source: Source, code: String, name: String, copyright: String,
        build: (SqlDb, Parsed) -> Unit,
    ): BibleVersion = install(ctx, code, name, copyright) { tmp ->
        tmp.sink().use { it.writeAll(source) }
        source.close()
        // The copied file is used as is, so its verses and books tables must already follow the
        // app's schema; ordering by book, chapter and verse gives the LinkedHashMap reading order.
        ctx.sql.open(tmp.toString()).use { db ->
            val verses = LinkedHashMap<Int, String>()
            db.rawQuery("SELECT book, chapter, verse, text FROM verses ORDER BY book, chapter, verse", null).use { c ->
                while (c.moveToNext()) verses[vid(c.getInt(0), c.getInt(1), c.getInt(2))] = c.getString(3)!!
            }
            // Throwing inside install's write removes the copied .part file, and no version is
            // listed.
            require(verses.isNotEmpty()) { tr("No Bible text was found in these files") }
            val names = db.rawQuery("SELECT id, name FROM books", null).use { c ->
                buildMap { while (c.moveToNext()) put(c.getInt(0), c.getString(1)!!) }
            }
            // A database gives no headings, paragraph marks or words of Jesus here, so those parts
            // of Parsed are empty and paragraphs is null.
            build(db, Parsed(verses, names, emptyList(), null, emptyMap()))
        }
    }

    /** Writes the version's database through [write] beside its place, then moves it in and lists the version. */
    private fun install(ctx: AppContext, code: String, name: String, copyright: String, write: (Path) -> Unit): BibleVersion {
        val dir = ctx.filesDir.resolve("bibles").mkdirs()
        // Only letters, digits, '-' and '_' of the lowercased code are kept: "KJV 1611!" gives
        // "kjv1611.db", and a code with none of these gives "bible.db".
        val file = dir.resolve(code.lowercase().filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "bible" } + ".db")
        val tmp = dir.resolve("${file.name}.part")
        // Any .part file already present is removed so that write starts on an empty path.
        tmp.delete()
        try {
            write(tmp)
            // The existing database of the same name is deleted only after write has succeeded, so
            // a failed write leaves it in place.
            file.delete()
            check(tmp.renameTo(file)) { tr("Couldn't save the Bible") }
        } finally {
            // After a successful rename the .part file no longer exists; after a failure this
            // removes the half-written file.
            tmp.delete()
        }
        // Reached only when write and rename succeeded; the listed version points at the final
        // file and is marked imported.
        return BibleVersion(code, name, file.toString(), copyright, "", "", imported = true).also { BibleRepository.addImported(ctx, it) }
    }

    /**
     * Run in order inside save's transaction, on a newly created file.
     */
    private val SCHEMA = listOf(
        "CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT NOT NULL, osis TEXT NOT NULL, chapters INTEGER NOT NULL)",
        "CREATE TABLE verses (book INTEGER NOT NULL, chapter INTEGER NOT NULL, verse INTEGER NOT NULL, text TEXT NOT NULL, " +
            "PRIMARY KEY (book, chapter, verse))",
        "CREATE TABLE crossrefs (verse INTEGER NOT NULL, to_start INTEGER NOT NULL, to_end INTEGER NOT NULL, votes INTEGER NOT NULL)",
        "CREATE TABLE headings (book INTEGER NOT NULL, chapter INTEGER NOT NULL, verse INTEGER NOT NULL, text TEXT NOT NULL)",
    )

    /** USFM book codes, in the order of the books. */
    private val USFM = ("GEN EXO LEV NUM DEU JOS JDG RUT 1SA 2SA 1KI 2KI 1CH 2CH EZR NEH EST JOB PSA PRO ECC SNG ISA JER LAM " +
        "EZK DAN HOS JOL AMO OBA JON MIC NAM HAB ZEP HAG ZEC MAL MAT MRK LUK JHN ACT ROM 1CO 2CO GAL EPH PHP COL 1TH 2TH " +
        "1TI 2TI TIT PHM HEB JAS 1PE 2PE 1JN 2JN 3JN JUD REV").split(' ')

    /** OSIS book names, in the order of the books. */
    private val OSIS = ("Gen Exod Lev Num Deut Josh Judg Ruth 1Sam 2Sam 1Kgs 2Kgs 1Chr 2Chr Ezra Neh Esth Job Ps Prov Eccl Song " +
        "Isa Jer Lam Ezek Dan Hos Joel Amos Obad Jonah Mic Nah Hab Zeph Hag Zech Mal Matt Mark Luke John Acts Rom 1Cor 2Cor " +
        "Gal Eph Phil Col 1Thess 2Thess 1Tim 2Tim Titus Phlm Heb Jas 1Pet 2Pet 1John 2John 3John Jude Rev").split(' ')

    /** Collects verses from files of either kind, one verse at a time. */
    private class Reader {
        // Filled by endVerse; if a verse id is read twice, it keeps its first place in the order
        // but takes the later text.
        val verses = LinkedHashMap<Int, String>()
        val names = HashMap<Int, String>()
        val headings = ArrayList<Pair<Int, String>>()
        val paragraphs = HashSet<Int>()
        // Set by the first paragraph marker; without one, parsed() reports null rather than an
        // empty set.
        var marksParagraphs = false
        val red = HashMap<Int, List<IntRange>>()

        var book = 0
        var chapter = 0
        // 0 means no verse is open; add and endVerse then do nothing.
        private var verse = 0
        private val text = StringBuilder()
        // Character ranges within text that are words of Jesus; endVerse turns them into runs of
        // word indexes.
        private val redChars = ArrayList<IntRange>()
        // Offset in text where the open red run began, or -1 when no run is open.
        private var redFrom = -1
        // Set by paragraph and consumed by the next startVerse that opens a verse.
        private var paraNext = false
        // Heading text gathered since the last verse; startVerse files it over the verse it opens.
        private val heading = StringBuilder()

        fun parsed() = Parsed(verses, names, headings, paragraphs.takeIf { marksParagraphs }, red)

        /** A paragraph starts: the next verse begins it. */
        fun paragraph() {
            marksParagraphs = true
            paraNext = true
        }

        fun startVerse(n: Int) {
            endVerse()
            // With an unknown book (0) or no chapter yet, no verse opens, so its text is dropped;
            // a pending heading and paragraph mark wait for the next verse that does open.
            if (book !in 1..66 || chapter < 1) return
            verse = n
            val id = vid(book, chapter, n)
            if (paraNext) paragraphs += id
            paraNext = false
            heading.toString().trim().takeIf { it.isNotEmpty() }?.let { headings += id to it }
            heading.clear()
        }

        /** Text of the verse being read; text between verses belongs to none. */
        fun add(s: String) {
            if (verse == 0) return
            for (ch in s) {
                val space = ch.isWhitespace()
                // Leading whitespace is dropped and each run of whitespace becomes one space: "
                // a\n\tb" added to empty text gives "a b". Because text never starts with a space,
                // redOn's offsets stay valid after endVerse trims the end.
                if (space && (text.isEmpty() || text.last() == ' ')) continue
                text.append(if (space) ' ' else ch)
            }
        }

        fun addHeading(s: String) {
            heading.append(s)
        }

        fun redOn(on: Boolean) {
            // Example: with text "Jesus said " (11 characters), redOn(true) sets redFrom to 11;
            // after "Follow me" is added, redOn(false) records 11 until 20.
            if (on && redFrom < 0) redFrom = text.length
            if (!on && redFrom >= 0) {
                if (text.length > redFrom) redChars += redFrom until text.length
                redFrom = -1
            }
        }

        fun endVerse() {
            if (verse == 0) return
            // Remembered before the run is closed, so that red can continue into the next verse.
            val wasRed = redFrom >= 0
            redOn(false)
            val t = text.toString().trim()
            val id = vid(book, chapter, verse)
            // An empty verse is not stored, but its red ranges are still cleared below.
            if (t.isNotEmpty()) {
                verses[id] = t
                val words = StudyRepository.words(t)
                // A word counts as red when its character range overlaps any red range, even if
                // only part of it lies inside.
                val marked = words.indices.filter { w -> redChars.any { r -> words[w].first <= r.last && words[w].last >= r.first } }
                if (marked.isNotEmpty()) red[id] = runs(marked)
            }
            text.clear()
            redChars.clear()
            verse = 0
            // A red run still open at the verse's end resumes at offset 0 of the next verse,
            // because \wj or an XML <q> may span verses.
            if (wasRed) redFrom = 0
        }

        /** Consecutive numbers joined into ranges. */
        private fun runs(at: List<Int>): List<IntRange> = buildList {
            // Needs a non-empty ascending list, which endVerse ensures. Example: [0, 1, 2, 5, 6]
            // gives 0..2 and 5..6; the final step i == at.size closes the last run.
            var start = at.first()
            for (i in 1..at.size) if (i == at.size || at[i] != at[i - 1] + 1) {
                add(start..at[i - 1])
                if (i < at.size) start = at[i]
            }
        }

        // ── USFM ──

        fun usfm(src: String) {
            var name = ""
            for (raw in src.lines()) {
                val line = raw.trim()
                val marker = MARKER.matchAt(line, 0)?.groupValues?.get(1)
                // A line without a marker at its start is continuation text, and the else branch
                // reads it whole.
                val rest = if (marker != null) line.substring(marker.length + 1).trim() else line
                when (marker) {
                    "id" -> {
                        endVerse()
                        // The first three letters of \id name the book: "GEN" gives 1 from USFM's
                        // order; an unknown code gives 0, and startVerse then drops the book's
                        // verses.
                        book = USFM.indexOf(rest.take(3).uppercase()) + 1
                        chapter = 0
                        // Clearing name lets the first \h, \toc2, \mt or \mt1 name the new book;
                        // later ones are ignored.
                        name = ""
                    }
                    "h", "toc2", "mt", "mt1" -> if (name.isEmpty() && rest.isNotEmpty() && book > 0) {
                        name = rest
                        names[book] = rest
                    }
                    "c" -> {
                        endVerse()
                        // Only leading digits count: "3a" gives 3, and no digits gives 0, which
                        // blocks verses until the next valid \c.
                        chapter = rest.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
                    }
                    "s", "s1", "s2", "s3", "ms", "ms1" -> addHeading(" " + inline(rest, heading = true))
                    "rem", "ide", "sts", "toc1", "toc3", "mr", "sr", "r", "d", "cl", "b" -> Unit
                    else -> {
                        if (marker in PARAGRAPHS) paragraph()
                        // The whole line, marker included, goes to inline; there the paragraph
                        // marker is just a token and adds nothing, while each \v marker starts a
                        // verse.
                        inline(line)
                    }
                }
            }
            endVerse()
        }

        /** Reads a run of text with its character markers; verse markers start verses. */
        private fun inline(src: String, heading: Boolean = false): String {
            val out = StringBuilder()
            var i = 0
            var skip = 0
            while (i < src.length) {
                val m = TOKEN.find(src, i)
                val plain = src.substring(i, m?.range?.first ?: src.length)
                // A word's attributes ("word|strong=...") are not text.
                if (skip == 0) plain.substringBefore('|').let { if (heading) out.append(it) else add(it) }
                if (m == null) break
                i = m.range.last + 1
                // A leading '+' marks a nested character marker, which is treated like the plain
                // one; markers not handled below, such as \w, leave their text in.
                val tag = m.groupValues[1].removePrefix("+")
                val closing = m.groupValues[2] == "*"
                when {
                    tag == "v" && !heading -> {
                        // For "\v 12-13 In the beginning", i is just past "\v ", VERSE_NUMBER
                        // takes "12-13 " and verse 12 starts; neither the number nor its range
                        // suffix reaches the text.
                        val num = VERSE_NUMBER.matchAt(src, i)
                        startVerse(num?.groupValues?.get(1)?.toInt() ?: 0)
                        if (num != null) i = num.range.last + 1
                    }
                    tag == "f" || tag == "x" || tag == "fe" -> skip += if (closing) -1 else 1
                    tag == "wj" && !heading -> redOn(!closing)
                }
                // Stops a stray closing marker from pushing skip below zero; otherwise the next
                // footnote's opening would bring skip only back to 0 and its text would show.
                skip = skip.coerceAtLeast(0)
            }
            // The trailing space keeps this line's last word apart from the next line's first
            // word.
            if (!heading) add(" ")
            return out.toString()
        }

        // ── OSIS and Zefania XML ──

        fun xml(src: String) {
            val p = XmlPull(src)
            // Depth of open notes, readings and chapter titles; text inside any of them is
            // skipped.
            var note = 0
            var title = 0
            var mainTitle = false
            // One entry per open, non-milestone <q>: true when Jesus speaks, so only the end of
            // such a quote turns red off.
            val jesus = ArrayList<Boolean>()
            // A self-closed tag is followed by an end tag of its own, which closes nothing.
            var selfClosed = false
            while (p.next() != XmlPull.END_DOCUMENT) {
                val tag = p.name?.substringAfter(':')?.lowercase()
                // Without this, a milestone such as <verse sID="Gen.1.1"/> would hit the END_TAG
                // branch and end the verse it had just started.
                if (p.eventType == XmlPull.END_TAG && selfClosed) {
                    selfClosed = false
                    continue
                }
                if (p.eventType == XmlPull.START_TAG) selfClosed = p.isEmptyElementTag
                when (p.eventType) {
                    XmlPull.START_TAG -> when (tag) {
                        "div" -> if (p.getAttributeValue(null, "type") == "book") osisBook(p.getAttributeValue(null, "osisID"))
                        "biblebook" -> {
                            endVerse()
                            book = p.getAttributeValue(null, "bnumber")?.toIntOrNull() ?: 0
                            p.getAttributeValue(null, "bname")?.takeIf { it.isNotBlank() && book in 1..66 }?.let { names[book] = it }
                        }
                        "chapter" -> if (p.getAttributeValue(null, "eID") == null) {
                            val osis = p.getAttributeValue(null, "osisID")
                            osis?.let(::osisBook)
                            (p.getAttributeValue(null, "cnumber") ?: osis?.substringAfterLast('.'))?.toIntOrNull()?.let { endVerse(); chapter = it }
                        }
                        "verse" -> {
                            val id = p.getAttributeValue(null, "sID") ?: p.getAttributeValue(null, "osisID")
                            if (p.getAttributeValue(null, "eID") != null) endVerse()
                            else if (id != null) {
                                // An osisID may list several verses separated by spaces, and only
                                // the first counts: "Gen.1.1 Gen.1.2" opens Genesis 1:1; without a
                                // third part, no verse opens.
                                val parts = id.substringBefore(' ').split('.')
                                osisBook(parts[0])
                                chapter = parts.getOrNull(1)?.toIntOrNull() ?: chapter
                                parts.getOrNull(2)?.toIntOrNull()?.let(::startVerse)
                            }
                        }
                        "vers" -> startVerse(p.getAttributeValue(null, "vnumber")?.toIntOrNull() ?: 0)
                        "note", "rdg" -> if (!p.isEmptyElementTag) note++
                        // A chapter's own title ("Chapter 1") is no heading.
                        "title", "caption" -> if (!p.isEmptyElementTag) {
                            // mainTitle is reset by each title that opens, so only a "main"
                            // title's text names the book; other titles become headings.
                            if (p.getAttributeValue(null, "type") == "chapter") note++ else title++
                            mainTitle = p.getAttributeValue(null, "type") == "main"
                        }
                        "p" -> if (p.getAttributeValue(null, "eID") == null) paragraph()
                        "milestone" -> if (p.getAttributeValue(null, "type") == "x-p") paragraph()
                        "q" -> {
                            val who = p.getAttributeValue(null, "who") == "Jesus"
                            when {
                                p.getAttributeValue(null, "eID") != null -> redOn(false)
                                // A self-closed <q> is a milestone start: for Jesus it turns red
                                // on, and for any other speaker it closes an open run.
                                p.isEmptyElementTag -> redOn(who)
                                else -> { jesus += who; if (who) redOn(true) }
                            }
                        }
                    }
                    XmlPull.END_TAG -> when (tag) {
                        "verse", "vers", "biblebook" -> endVerse()
                        "note", "rdg" -> note = (note - 1).coerceAtLeast(0)
                        "title", "caption" -> if (title > 0) title-- else note = (note - 1).coerceAtLeast(0)
                        "q" -> if (jesus.isNotEmpty() && jesus.removeAt(jesus.lastIndex)) redOn(false)
                    }
                    XmlPull.TEXT -> when {
                        note > 0 -> Unit
                        // The first main title of a known book names it, unless a bname or an
                        // earlier title already did.
                        title > 0 && mainTitle -> if (book in 1..66 && p.text.isNotBlank()) names.getOrPut(book) { p.text.trim() }
                        title > 0 -> addHeading(p.text)
                        else -> add(p.text)
                    }
                }
            }
            endVerse()
        }

        private fun osisBook(id: String?) {
            // The part of the id before the first dot is the OSIS name: "Exod.2" gives book 2, and
            // an unknown name gives 0; a null id leaves everything unchanged.
            val b = OSIS.indexOf(id?.substringBefore('.') ?: return) + 1
            // Only a change of book ends the open verse, so repeated ids for the same book don't
            // cut a verse short.
            if (b != book) {
                endVerse()
                book = b
            }
        }

        companion object {
            /**
             * A line marker must be followed by whitespace or the line's end, so a line that opens
             * with a closing marker such as "\wj*" has no line marker and is read as text.
             */
            private val MARKER = Regex("\\\\([a-z]+[0-9]*)(?=\\s|$)")
            // An opening marker ends with a space, a closing one with "*".
            private val TOKEN = Regex("\\\\(\\+?[a-z]+[0-9]*)(?:(\\*)|\\s?)")
            private val VERSE_NUMBER = Regex("\\s*(\\d+)\\S*\\s?")
            /**
             * Line markers that start a paragraph; the next verse that opens is recorded as
             * beginning it.
             */
            private val PARAGRAPHS = setOf("p", "m", "pi", "pi1", "pi2", "mi", "po", "pmo")
        }
    }
}
