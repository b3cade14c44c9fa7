package com.tortabex.app.data

import com.tortabex.app.model.BookInfo
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.nowMillis
import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okio.Path
import okio.Path.Companion.toPath

/**
 * The text kept on this computer of a version read online ([version]): each chapter is fetched
 * from its server ([YouVersion] or [ApiBible], by [BibleVersion.online]) the first time it is
 * read and saved in the version's own database, so it reads again offline. When each chapter
 * came is kept too, so old chapters can be let go ([expire]) and fetched afresh.
 */
class OnlineBible(private val ctx: AppContext, private val version: BibleVersion) {
    val code: String get() = version.code

    private val db: SqlDb by lazy {
        ctx.sql.open(version.asset).also {
            it.execSQL("CREATE TABLE IF NOT EXISTS fetched (book INTEGER NOT NULL, chapter INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (book, chapter))")
        }
    }

    /** Whether [book] [chapter] is on this computer. */
    @Synchronized
    fun isSaved(book: Int, chapter: Int): Boolean =
        db.rawQuery("SELECT 1 FROM verses WHERE book = ? AND chapter = ? LIMIT 1", arrayOf("$book", "$chapter")).use { it.moveToNext() }

    /** Fetches [book] [chapter] and saves it, unless it is here already; throws when it can't be had. */
    @Synchronized
    fun fetch(book: Int, chapter: Int) {
        if (isSaved(book, chapter)) return
        val id = version.online
        val usfm = if (ApiBible.isApiBible(id)) ApiBible.chapterUsfm(id, book, chapter) else YouVersion.chapterUsfm(id, book, chapter)
        val verses = verses(usfm)
        if (verses.isEmpty()) throw IOException(tr("{0} sent no text for this chapter.", code))
        write {
            for ((v, text) in verses) db.execSQL("INSERT OR REPLACE INTO verses (book, chapter, verse, text) VALUES (?, ?, ?, ?)", arrayOf(book, chapter, v, text))
            db.execSQL("INSERT OR REPLACE INTO fetched (book, chapter, at) VALUES (?, ?, ?)", arrayOf(book, chapter, nowMillis()))
        }
    }

    /** Lets go of all the text kept here; chapters are fetched again as they are read. */
    @Synchronized
    fun clear() = write {
        db.execSQL("DELETE FROM verses")
        db.execSQL("DELETE FROM fetched")
    }

    /** Lets go of the chapters fetched more than [days] days ago; how many went. */
    @Synchronized
    fun expire(days: Int): Int {
        val before = nowMillis() - days * 86_400_000L
        val old = db.rawQuery("SELECT book, chapter FROM fetched WHERE at < ?", arrayOf("$before")).use { c ->
            buildList { while (c.moveToNext()) add(c.getInt(0) to c.getInt(1)) }
        }
        if (old.isNotEmpty()) write {
            for ((b, c) in old) {
                db.execSQL("DELETE FROM verses WHERE book = ? AND chapter = ?", arrayOf(b, c))
                db.execSQL("DELETE FROM fetched WHERE book = ? AND chapter = ?", arrayOf(b, c))
            }
        }
        return old.size
    }

    /**
     * Adds the chapters of the database [from] (opened with [open]), a backup's copy of this
     * version, that are not here yet; they keep the time they came, or count from now.
     */
    @Synchronized
    fun mergeFrom(open: (String) -> SqlDb, from: Path) {
        open(from.toString()).use { src ->
            val hasFetched = src.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'fetched'", null).use { it.moveToNext() }
            write {
                src.rawQuery("SELECT book, chapter, verse, text FROM verses", null).use { c ->
                    while (c.moveToNext()) db.execSQL(
                        "INSERT OR IGNORE INTO verses (book, chapter, verse, text) VALUES (?, ?, ?, ?)",
                        arrayOf(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)),
                    )
                }
                if (hasFetched) src.rawQuery("SELECT book, chapter, at FROM fetched", null).use { c ->
                    while (c.moveToNext()) db.execSQL("INSERT OR IGNORE INTO fetched (book, chapter, at) VALUES (?, ?, ?)", arrayOf(c.getInt(0), c.getInt(1), c.getLong(2)))
                }
                db.execSQL("INSERT OR IGNORE INTO fetched (book, chapter, at) SELECT DISTINCT book, chapter, ? FROM verses", arrayOf(nowMillis()))
            }
        }
    }

    private fun write(work: () -> Unit) {
        db.beginTransaction()
        try {
            work()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /** What went wrong fetching a chapter of [code], said for the reader. */
        fun problem(code: String, e: Exception): String = when {
            e is YouVersion.HttpException && e.status == 404 -> tr("{0} doesn't have this chapter.", code)
            e is UnknownHostException || e is ConnectException || e is NoRouteToHostException || e is SocketTimeoutException ->
                tr("There is no internet connection.")
            else -> e.message ?: tr("Something went wrong.")
        }

        /**
         * Lists the online version [info] as a Bible on this computer, its text empty until read:
         * a database in `bibles/online` (where the backup finds it) with those of [books] it has.
         */
        fun create(ctx: AppContext, info: YouVersion.Info, books: List<BookInfo>): BibleVersion {
            val name = info.code.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "bible" } + "-${info.id}.db"
            val file = ctx.filesDir.resolve("bibles").resolve("online").mkdirs().resolve(name)
            if (!file.exists()) BibleRepository.create(ctx, file, books.filter { it.id in info.books })
            return BibleVersion(
                info.code, info.title, file.toString(), info.copyright, SUMMARY, info.about,
                imported = true, online = info.id,
            )
        }

        private val SUMMARY = trKey("Read online and kept on this computer as you read.")

        private val MARKER = Regex("\\\\(\\+?[a-z]+[0-9]*\\*?)")
        private val NUMBER = Regex("\\s*(\\d+)\\S*\\s?")

        /** The verses of a chapter in USFM, by number: their text without markers, spaces made single. */
        private fun verses(usfm: String): Map<Int, String> {
            val out = LinkedHashMap<Int, StringBuilder>()
            var verse = 0
            var at = 0
            for (m in MARKER.findAll(usfm)) {
                if (m.range.first < at) continue
                val marker = m.groupValues[1]
                // A paragraph or a line of poetry parts words; a character style does not.
                if (verse > 0) out.getValue(verse).append(usfm, at, m.range.first).append(if (marker[0] in "pqmbl") " " else "")
                at = m.range.last + 1
                when (marker) {
                    "v" -> NUMBER.matchAt(usfm, at)?.let { n ->
                        verse = n.groupValues[1].toInt()
                        out.getOrPut(verse) { StringBuilder() }
                        at = n.range.last + 1
                    }
                    // The book's and chapter's own lines are no verse's text.
                    "id", "c", "rem", "h" -> {
                        verse = 0
                        at = usfm.indexOf('\n', at).let { if (it < 0) usfm.length else it }
                    }
                }
            }
            if (verse > 0) out.getValue(verse).append(usfm, at, usfm.length)
            return out.mapValues { (_, t) -> t.toString().replace(SPACES, " ").trim() }.filterValues { it.isNotEmpty() }
        }

        private val SPACES = Regex("\\s+")
    }
}
