package com.tortabex.app.data

import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.VerseId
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
import okio.Buffer
import okio.Path
import okio.Path.Companion.toPath

/**
 * The text kept on this computer of a version read online ([version]): each chapter is fetched
 * from its server ([YouVersion] or [ApiBible], by [BibleVersion.online]) the first time it is
 * read, read as [BibleImport] reads USFM, and saved in the version's own database, so it reads again
 * offline; its paragraphs and the words of Jesus go in the study tables there, as an imported
 * Bible's do ([ImportStudy]). When each chapter came is kept too, so old chapters can be let go
 * ([expire]) and fetched afresh.
 */
class OnlineBible(private val ctx: AppContext, private val version: BibleVersion) {
    val code: String get() = version.code

    private val db: SqlDb by lazy {
        ctx.sql.open(version.asset).also {
            it.execSQL("CREATE TABLE IF NOT EXISTS fetched (book INTEGER NOT NULL, chapter INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (book, chapter))")
            it.execSQL("CREATE TABLE IF NOT EXISTS paragraphs (version TEXT NOT NULL, vid INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE IF NOT EXISTS red_letters (version TEXT NOT NULL, vid INTEGER NOT NULL, first_word INTEGER NOT NULL, last_word INTEGER)")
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
        val parsed = BibleImport.parse(listOf("$code.usfm")) { Buffer().writeUtf8(usfm) }
        val here = VerseId.of(book, chapter, 0)..VerseId.of(book, chapter, 999)
        val verses = parsed.verses.filterKeys { it in here }
        if (verses.isEmpty()) throw IOException(tr("{0} sent no text for this chapter.", code))
        write {
            drop(book, chapter)
            for ((id, text) in verses) db.execSQL("INSERT INTO verses (book, chapter, verse, text) VALUES (?, ?, ?, ?)", arrayOf(book, chapter, VerseId.verse(id), text))
            for (id in parsed.paragraphs.orEmpty().filter { it in here }) db.execSQL("INSERT INTO paragraphs (version, vid) VALUES (?, ?)", arrayOf(code, id))
            for ((id, runs) in parsed.red.filterKeys { it in here }) for (r in runs) {
                db.execSQL("INSERT INTO red_letters (version, vid, first_word, last_word) VALUES (?, ?, ?, ?)", arrayOf(code, id, r.first, r.last))
            }
            db.execSQL("INSERT INTO fetched (book, chapter, at) VALUES (?, ?, ?)", arrayOf(book, chapter, nowMillis()))
        }
    }

    /** Lets go of all the text kept here; chapters are fetched again as they are read. */
    @Synchronized
    fun clear() = write {
        for (table in listOf("verses", "fetched", "paragraphs", "red_letters")) db.execSQL("DELETE FROM $table")
    }

    /** Lets go of the chapters fetched more than [days] days ago; how many went. */
    @Synchronized
    fun expire(days: Int): Int {
        val before = nowMillis() - days * 86_400_000L
        val old = db.rawQuery("SELECT book, chapter FROM fetched WHERE at < ?", arrayOf("$before")).use { c ->
            buildList { while (c.moveToNext()) add(c.getInt(0) to c.getInt(1)) }
        }
        if (old.isNotEmpty()) write { for ((b, c) in old) drop(b, c) }
        return old.size
    }

    /** Deletes what is kept of [book] [chapter]. */
    private fun drop(book: Int, chapter: Int) {
        db.execSQL("DELETE FROM verses WHERE book = ? AND chapter = ?", arrayOf(book, chapter))
        db.execSQL("DELETE FROM fetched WHERE book = ? AND chapter = ?", arrayOf(book, chapter))
        for (table in listOf("paragraphs", "red_letters")) {
            db.execSQL("DELETE FROM $table WHERE vid BETWEEN ? AND ?", arrayOf(VerseId.of(book, chapter, 0), VerseId.of(book, chapter, 999)))
        }
    }

    /**
     * Adds the chapters of the database [from] (opened with [open]), a backup's copy of this
     * version, that are not here yet; they keep the time they came, or count from now.
     */
    @Synchronized
    fun mergeFrom(open: (String) -> SqlDb, from: Path) {
        open(from.toString()).use { src ->
            fun has(table: String) = src.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToNext() }
            val hasFetched = has("fetched")
            val before = db.rawQuery("SELECT DISTINCT book * 1000 + chapter FROM verses", null).use { c -> buildSet { while (c.moveToNext()) add(c.getInt(0)) } }
            write {
                // The words of Jesus and paragraphs of the chapters that were not here.
                for (table in listOf("paragraphs", "red_letters").filter(::has)) src.rawQuery("SELECT * FROM $table", null).use { c ->
                    while (c.moveToNext()) if (c.getInt(1) / 1000 !in before) {
                        db.execSQL("INSERT INTO $table VALUES (" + List(c.columnCount) { "?" }.joinToString() + ")",
                            Array(c.columnCount) { i -> if (c.isNull(i)) null else if (i == 0) c.getString(i) else c.getInt(i) })
                    }
                }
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
    }
}
