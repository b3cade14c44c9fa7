package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlCursor
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.listFiles

/**
 * The bundled study data: Strong's numbers on the words of the text, the lexicon, the names
 * of people and places, topics, the built-in commentary ("mhcc"), paragraphs and red letters.
 * Read from the asset `study/study.db`, copied out once and opened read-only.
 */
class StudyRepository(private val ctx: AppContext) {

    private val db: SqlDb by lazy { open(ctx) }

    /** The Strong's number of each word of a verse, in [words] order; null for an untagged word. */
    fun strongs(version: String, verseId: Int): List<String?> {
        val tags = HashMap<Int, String>()
        db.rawQuery("SELECT word, strong FROM strongs WHERE version = ? AND vid = ?",
            arrayOf(version, verseId.toString())).use { c ->
            while (c.moveToNext()) tags[c.getInt(0)] = c.getString(1)!!
        }
        // The list runs to the last tagged word; later words read as untagged through getOrNull.
        return List((tags.keys.maxOrNull() ?: -1) + 1) { tags[it] }
    }

    fun lexicon(strong: String): LexEntry? {
        val id = normalizeStrong(strong) ?: return null
        return db.rawQuery("SELECT id, lemma, xlit, pron, derivation, def, kjv FROM lexicon WHERE id = ?",
            arrayOf(id)).use { c ->
            if (c.moveToFirst()) LexEntry(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!,
                c.getString(3)!!, c.getString(4)!!, c.getString(5)!!, c.getString(6)!!) else null
        }
    }

    /** Every name: (id, name, (place, verses that name it)). */
    fun nameIndex(): List<Triple<Long, String, Pair<Boolean, Int>>> =
        db.rawQuery("SELECT n.id, n.name, n.place, COUNT(v.vid) FROM names n " +
            "LEFT JOIN name_verses v ON v.name_id = n.id GROUP BY n.id", null).use { c ->
            generateSequence {
                if (c.moveToNext()) Triple(c.getLong(0), c.getString(1)!!, (c.getInt(2) != 0) to c.getInt(3)) else null
            }.toList()
        }

    /** (name id, KJV gloss) for the Strong's numbers a name has in its verses. */
    fun nameGlosses(): List<Pair<Long, String>> =
        db.rawQuery("SELECT DISTINCT v.name_id, l.kjv FROM name_verses v JOIN lexicon l ON l.id = v.strong", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1)!! else null }.toList()
        }

    /** How many verses from [fromVid] to [toVid] name each name. */
    fun nameCounts(fromVid: Int, toVid: Int): Map<Long, Int> =
        db.rawQuery("SELECT name_id, COUNT(*) FROM name_verses WHERE vid BETWEEN ? AND ? GROUP BY name_id",
            arrayOf(fromVid.toString(), toVid.toString())).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getInt(1) else null }.toMap()
        }

    /** Per verse of the chapter, the names its Strong's numbers stand for. */
    fun chapterNameStrongs(book: Int, chapter: Int): Map<Int, Map<String, NameEntry>> {
        val out = HashMap<Int, HashMap<String, NameEntry>>()
        db.rawQuery("SELECT v.vid, v.strong, $NAME FROM name_verses v JOIN names n ON n.id = v.name_id " +
            "WHERE v.vid BETWEEN ? AND ? AND v.strong IS NOT NULL", chapterArgs(book, chapter)).use { c ->
            while (c.moveToNext()) out.getOrPut(c.getInt(0)) { HashMap() }[c.getString(1)!!] = name(c, 2)
        }
        return out
    }

    /** The names in a chapter, in the order they first appear. */
    fun namesInChapter(book: Int, chapter: Int): List<NameEntry> =
        names("SELECT $NAME FROM name_verses v JOIN names n ON n.id = v.name_id " +
            "WHERE v.vid BETWEEN ? AND ? GROUP BY n.id ORDER BY MIN(v.vid), n.name", chapterArgs(book, chapter))

    fun nameByUid(uid: String): NameEntry? =
        names("SELECT $NAME FROM names n WHERE n.uid = ?", arrayOf(uid)).firstOrNull()

    fun nameById(id: Long): NameEntry? =
        names("SELECT $NAME FROM names n WHERE n.id = ?", arrayOf(id.toString())).firstOrNull()

    /** The name a Strong's number stands for: the one named in that verse, else the most named one. */
    fun nameForStrong(strong: String, verseId: Int): NameEntry? {
        val s = normalizeStrong(strong) ?: return null
        return names("SELECT $NAME FROM name_verses v JOIN names n ON n.id = v.name_id WHERE v.strong = ? " +
            "GROUP BY n.id ORDER BY MAX(v.vid = ?) DESC, COUNT(*) DESC LIMIT 1", arrayOf(s, verseId.toString()))
            .firstOrNull()
    }

    /** Names that start with [q], most named first. */
    fun nameSearch(q: String, limit: Int): List<NameEntry> =
        names("SELECT $NAME FROM names n WHERE n.name LIKE ? ORDER BY $REFS DESC LIMIT ?",
            arrayOf("$q%", limit.toString()))

    fun topic(name: String): StudyEntry? =
        db.rawQuery("SELECT id, title, body FROM topics WHERE title = ?", arrayOf(name)).use { c ->
            if (c.moveToFirst()) StudyEntry(c.getLong(0), c.getString(1)!!, c.getString(2)!!) else null
        }

    /** Every topic, by title. */
    fun topics(): List<StudyEntry> =
        db.rawQuery("SELECT id, title, body FROM topics ORDER BY title", null).use { c ->
            generateSequence { if (c.moveToNext()) StudyEntry(c.getLong(0), c.getString(1)!!, c.getString(2)!!) else null }.toList()
        }

    /** The verses that name the person or place [id], in Bible order. */
    fun nameVerses(id: Long): List<Int> =
        db.rawQuery("SELECT vid FROM name_verses WHERE name_id = ? ORDER BY vid", arrayOf(id.toString())).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
        }

    /** The built-in commentary's sections that touch the chapter. */
    fun commentary(book: Int, chapter: Int): List<CommentarySection> {
        val (lo, hi) = chapterArgs(book, chapter)
        return db.rawQuery("SELECT start, end, body FROM commentary WHERE start <= ? AND end >= ? ORDER BY start",
            arrayOf(hi, lo)).use { c ->
            generateSequence {
                if (c.moveToNext()) CommentarySection(c.getInt(0), c.getInt(1), c.getString(2)!!) else null
            }.toList()
        }
    }

    /** The verses where [strong] stands in [version], each with the ranges of its tagged words. */
    fun occurrences(version: String, strong: String, verseText: (Int) -> String?): List<Occurrence> {
        val s = normalizeStrong(strong) ?: return emptyList()
        val found = LinkedHashMap<Int, MutableList<Int>>()
        db.rawQuery("SELECT vid, word FROM strongs WHERE version = ? AND strong = ? ORDER BY vid, word",
            arrayOf(version, s)).use { c ->
            while (c.moveToNext()) found.getOrPut(c.getInt(0)) { ArrayList() } += c.getInt(1)
        }
        return found.mapNotNull { (id, at) ->
            val text = verseText(id) ?: return@mapNotNull null
            val w = words(text)
            Occurrence(id, text, at.mapNotNull { w.getOrNull(it) })
        }
    }

    /** Verse numbers that begin a paragraph. */
    fun paragraphStarts(version: String, book: Int, chapter: Int): Set<Int> = studyOf(version) { db ->
        db.rawQuery("SELECT vid FROM paragraphs WHERE version = ? AND vid BETWEEN ? AND ?",
            arrayOf(version) + chapterArgs(book, chapter)).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) % 1000 else null }.toSet()
        }
    }

    /** Per verse number, the character ranges of [verses]' texts that are the words of Jesus. */
    fun redLetters(version: String, book: Int, chapter: Int, verses: Map<Int, String>): Map<Int, List<IntRange>> = studyOf(version) { db ->
        val out = HashMap<Int, MutableList<IntRange>>()
        db.rawQuery("SELECT vid, first_word, last_word FROM red_letters WHERE version = ? AND vid BETWEEN ? AND ? " +
            "ORDER BY vid, first_word", arrayOf(version) + chapterArgs(book, chapter)).use { c ->
            while (c.moveToNext()) {
                val v = c.getInt(0) % 1000
                val w = words(verses[v] ?: continue)
                val first = w.getOrNull(c.getInt(1)) ?: continue
                // No last word means the rest of the verse.
                val last = if (c.isNull(2)) w.last() else w.getOrNull(c.getInt(2)) ?: continue
                out.getOrPut(v) { ArrayList() } += first.first..last.last
            }
        }
        out
    }

    /**
     * Reads [version]'s paragraphs and red letters with [read]: an imported Bible's from its own
     * database once [ImportStudy] built them there (an online one's as its chapters come,
     * [OnlineBible]), every other version's from the bundled data.
     */
    private fun <T> studyOf(version: String, read: (SqlDb) -> T): T {
        val own = BibleRepository.ALL.firstOrNull { it.code == version && it.imported }
        if (own != null) runCatching { ctx.sql.open(own.asset, true) }.getOrNull()?.use { d ->
            if (ImportStudy.isBuilt(d)) return read(d)
        }
        return read(db)
    }

    private fun names(sql: String, args: Array<String>?): List<NameEntry> =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) name(c, 0) else null }.toList() }

    private fun name(c: SqlCursor, at: Int) = NameEntry(
        c.getLong(at), c.getString(at + 1)!!, c.getString(at + 2)!!, c.getInt(at + 3) != 0,
        c.getString(at + 4)!!, c.getInt(at + 5),
    )

    companion object {
        /** Part of the copied file's name: a new bundled database gets a new file. */
        const val DB_VERSION = 1

        // The columns of a NameEntry, from names n; refCount counts the verses that name it.
        private const val REFS = "(SELECT COUNT(*) FROM name_verses r WHERE r.name_id = n.id)"
        private const val NAME = "n.id, n.uid, n.name, n.place, n.brief, $REFS"

        private val lock = Any()

        /** Opens the bundled study database, copying it out of the assets on first use. */
        internal fun open(ctx: AppContext): SqlDb {
            val file = ctx.getDatabasePath("study_v$DB_VERSION.db")
            synchronized(lock) {
                if (!file.exists()) {
                    // Copies of older versions are deleted first.
                    file.parent?.listFiles()?.forEach {
                        if (it.name.startsWith("study_v") && it.name != file.name) it.delete()
                    }
                    PackedAssets.copy(ctx, "study/study.db", file)
                }
            }
            return ctx.sql.open(file.toString(), true)
        }

        // The verse ids of a chapter, as query arguments.
        private fun chapterArgs(book: Int, chapter: Int): Array<String> {
            val start = book * 1_000_000 + chapter * 1000
            return arrayOf(start.toString(), (start + 999).toString())
        }

        // A word: letters and digits, with inner apostrophes and hyphens ("wife's", "dwelling-place").
        private val WORD = Regex("[\\p{L}\\p{N}]+(?:['\u2019-][\\p{L}\\p{N}]+)*")
        private val STRONG = Regex("([HG])0*(\\d{1,4})")

        /** The words of a verse, as ranges of its text; [strongs] counts words the same way. */
        fun words(text: String): List<IntRange> = WORD.findAll(text).map { it.range }.toList()

        /** "g0025", "G25 " and "G25" all give "G25"; null when [s] is not a Strong's number. */
        fun normalizeStrong(s: String): String? =
            STRONG.matchEntire(s.trim().uppercase())?.let { it.groupValues[1] + it.groupValues[2] }
    }
}
