package com.tortabex.app.data

import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.CrossRef
import com.tortabex.app.model.Heading
import com.tortabex.app.model.SearchHit
import com.tortabex.app.model.SearchScope
import com.tortabex.app.model.Verse
import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.copyTo
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.readText
import com.tortabex.app.platform.writeText
import com.tortabex.app.ui.trKey
import okio.Path
import okio.Path.Companion.toPath

/**
 * The text of one Bible version. A bundled version's database is copied out of the assets on first
 * use; an imported one is opened where it lies ([BibleVersion.asset] is its file).
 */
class BibleRepository(private val ctx: AppContext, private val version: BibleVersion) {
    val code: String = version.code

    /** Opened on first use. */
    private val db: SqlDb by lazy { open() }

    init {
        load(ctx)
    }

    val books: List<BookInfo> by lazy {
        db.rawQuery("SELECT id, name, osis, chapters FROM books ORDER BY id", null).use { c ->
            buildList { while (c.moveToNext()) add(BookInfo(c.getInt(0), c.getString(1)!!, c.getString(2)!!, c.getInt(3))) }
        }
    }

    fun book(n: Int): BookInfo = books.first { it.id == n }

    /** The text kept here of a version read online; null for the others. */
    val online: OnlineBible? = if (version.online > 0) OnlineBible(ctx, version) else null

    /** Told when a chapter of an online version comes in or can't be fetched. */
    @Volatile var events: OnlineEvents? = null

    // The online chapters that could not be fetched, not asked for again until [retryOnline].
    private val failed = java.util.Collections.synchronizedSet(HashSet<Int>())

    /** Asks the server again for the online chapters that could not be fetched. */
    fun retryOnline() = failed.clear()

    /** An online version's chapter is fetched the first time it is read; one that can't be reads as empty. */
    fun chapter(book: Int, chapter: Int): List<Verse> = online.let { o ->
        if (o != null && book * 1000 + chapter !in failed && !o.isSaved(book, chapter)) try {
            o.fetch(book, chapter)
            events?.arrived(code, book, chapter)
        } catch (e: Exception) {
            failed += book * 1000 + chapter
            events?.failed(code, book, chapter, e)
        }
        db.rawQuery("SELECT verse, text FROM verses WHERE book = ? AND chapter = ? ORDER BY verse", arrayOf("$book", "$chapter")).use { c ->
            buildList { while (c.moveToNext()) add(Verse(c.getInt(0), c.getString(1)!!)) }
        }
    }

    fun verseText(verseId: Int): String? =
        db.rawQuery(
            "SELECT text FROM verses WHERE book = ? AND chapter = ? AND verse = ?",
            arrayOf("${VerseId.book(verseId)}", "${VerseId.chapter(verseId)}", "${VerseId.verse(verseId)}"),
        ).use { c -> if (c.moveToNext()) c.getString(0) else null }

    /**
     * The verses of [scope] holding every word of [query] (case aside, anywhere in the verse) and
     * none of its `-word` exclusions, in Bible order. [currentBook] is the book of [SearchScope.BOOK].
     */
    fun search(query: String, scope: SearchScope, currentBook: Int): List<SearchHit> {
        val (wanted, excluded) = splitExcluded(query)
        val words = wanted.split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        val (lo, hi) = when (scope) {
            SearchScope.ALL -> 1 to 66
            SearchScope.OT -> 1 to 39
            SearchScope.NT -> 40 to 66
            SearchScope.BOOK -> currentBook to currentBook
        }
        // An API.Bible version is searched on its server, whole; offline, in what is kept here.
        if (online != null && ApiBible.isApiBible(version.online)) runCatching { ApiBible.search(version.online, words.joinToString(" ")) }.getOrNull()?.let { hits ->
            return hits.filter { (id, text) -> VerseId.book(id) in lo..hi && !containsAny(text, excluded) }
                .map { (id, text) -> SearchHit(VerseId.book(id), VerseId.chapter(id), VerseId.verse(id), text) }
        }
        val sql = "SELECT book, chapter, verse, text FROM verses WHERE book BETWEEN ? AND ?" +
            " AND text LIKE ? ESCAPE '\\'".repeat(words.size) +
            " AND text NOT LIKE ? ESCAPE '\\'".repeat(excluded.size) +
            " ORDER BY book, chapter, verse"
        val args = listOf("$lo", "$hi") + words.map(::like) + excluded.map(::like)
        return db.rawQuery(sql, args.toTypedArray()).use { c ->
            buildList { while (c.moveToNext()) add(SearchHit(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)!!)) }
        }
    }

    /** The ids of the verses holding any of [forms] as a whole word. */
    fun versesWithAny(forms: List<String>): Collection<Int> {
        if (forms.isEmpty()) return emptyList()
        val word = Regex(forms.joinToString("|", "\\b(?:", ")\\b") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
        val sql = "SELECT book, chapter, verse, text FROM verses WHERE " + forms.joinToString(" OR ") { "text LIKE ? ESCAPE '\\'" }
        return db.rawQuery(sql, forms.map(::like).toTypedArray()).use { c ->
            buildList {
                while (c.moveToNext()) if (word.containsMatchIn(c.getString(3)!!)) add(VerseId.of(c.getInt(0), c.getInt(1), c.getInt(2)))
            }
        }
    }

    /** The cross references from a verse, most voted first, each with the text of its first verse. */
    fun crossRefs(verseId: Int): List<CrossRef> =
        db.rawQuery("SELECT to_start, to_end, votes FROM crossrefs WHERE verse = ? ORDER BY votes DESC", arrayOf("$verseId")).use { c ->
            buildList { while (c.moveToNext()) add(Triple(c.getInt(0), c.getInt(1), c.getInt(2))) }
        }.map { (start, end, votes) -> CrossRef(start, end, votes, verseText(start).orEmpty()) }

    /** The section headings of a chapter, in verse order. */
    fun headings(book: Int, chapter: Int): List<Heading> =
        db.rawQuery("SELECT verse, text FROM headings WHERE book = ? AND chapter = ? ORDER BY verse", arrayOf("$book", "$chapter")).use { c ->
            buildList { while (c.moveToNext()) add(Heading(c.getInt(0), c.getString(1)!!)) }
        }

    private fun open(): SqlDb {
        if (version.imported) return ctx.sql.open(version.asset, true)
        // The copy's name carries DB_VERSION, so a newer bundled text replaces the older copy.
        val name = version.asset.substringAfterLast('/').removeSuffix(".db")
        val file = ctx.getDatabasePath("${name}_v$DB_VERSION.db")
        if (!file.exists()) {
            file.parent?.listFiles()?.forEach { if (it.name.startsWith("${name}_v") && it.name != file.name) it.delete() }
            PackedAssets.copy(ctx, version.asset, file)
        }
        return ctx.sql.open(file.toString(), true)
    }

    /** Told when an online version's chapter has come in, or could not be fetched. */
    interface OnlineEvents {
        fun arrived(code: String, book: Int, chapter: Int)
        fun failed(code: String, book: Int, chapter: Int, error: Exception)
    }

    companion object {
        /** Raised when the bundled Bible text changes. */
        const val DB_VERSION = 1

        val KJV = BibleVersion(
            "KJV", "King James Version", "bibles/kjv.db", "Public domain",
            trKey("The Authorized Version of 1611"),
            trKey("The English Bible of 1611 in its 1769 spelling, the text of the Strong's numbers and cross references."),
        )

        /** The versions that ship with the app. */
        val BUNDLED: List<BibleVersion> = listOf(KJV)

        private val lock = Any()

        // The imported versions (the user's, online ones and those of language packs) and the
        // files folder they were read for.
        @Volatile private var imported: List<BibleVersion> = emptyList()
        private var loadedFor: Path? = null

        /** Every version on this device: the bundled ones, then the imported ones. */
        val ALL: List<BibleVersion> get() = BUNDLED + imported

        fun addImported(ctx: AppContext, v: BibleVersion) = synchronized(lock) {
            load(ctx)
            imported = imported.filter { it.code != v.code } + v
            save(ctx)
        }

        /** Drops the versions of a language pack and deletes their databases. */
        fun removePack(ctx: AppContext, packId: String) = synchronized(lock) {
            load(ctx)
            val (gone, kept) = imported.partition { it.pack == packId }
            imported = kept
            gone.forEach { it.asset.toPath().delete() }
            save(ctx)
        }

        /**
         * Brings back the imported versions of a backup: [json] is its `bibles/imported.json` and
         * [dir] its `bibles` folder. An imported Bible's database is copied in from [dir]; an
         * online version keeps the text it has here, or starts empty with [books], and the
         * backup's `online/` copy is merged into it afterwards.
         */
        fun restoreImported(ctx: AppContext, json: String, dir: Path, books: List<BookInfo>) = synchronized(lock) {
            load(ctx)
            for (v in parse(json)) {
                val name = v.asset.toPath().name
                val dest = folder(ctx, v).resolve(name)
                if (v.online > 0) {
                    if (!dest.exists()) create(ctx, dest, books)
                } else {
                    val from = dir.resolve(name)
                    if (from.exists()) from.copyTo(dest, true) else if (!dest.exists()) continue
                }
                imported = imported.filter { it.code != v.code } + v.copy(asset = dest.toString())
            }
            save(ctx)
        }

        /** Splits `-word` exclusions off a query: the rest of the query, and the excluded words. */
        fun splitExcluded(q: String): Pair<String, List<String>> {
            val (out, kept) = q.split(' ', '\t', '\n').filter { it.isNotEmpty() }.partition { it.length > 1 && it.startsWith('-') }
            return kept.joinToString(" ") to out.map { it.substring(1) }
        }

        /** Whether [text] holds any of [words], case aside. */
        fun containsAny(text: String, words: List<String>): Boolean = words.any { text.contains(it, ignoreCase = true) }

        // A LIKE pattern finding the word anywhere, its own % _ and \ taken literally.
        private fun like(w: String) = "%" + w.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

        // Imported Bibles live in filesDir/bibles, online ones in filesDir/bibles/online, where
        // the backup finds them.
        private fun folder(ctx: AppContext, v: BibleVersion): Path =
            ctx.filesDir.resolve("bibles").let { if (v.online > 0) it.resolve("online") else it }.mkdirs()

        private fun list(ctx: AppContext): Path = ctx.filesDir.resolve("bibles").mkdirs().resolve("imported.json")

        /** Reads the saved list of imported versions, once for each files folder. */
        internal fun load(ctx: AppContext) = synchronized(lock) {
            if (loadedFor == ctx.filesDir) return@synchronized
            loadedFor = ctx.filesDir
            // A missing or unreadable list counts as empty.
            imported = runCatching { parse(list(ctx).readText()) }.getOrDefault(emptyList())
        }

        // A language pack's versions are not saved: activating the pack adds them at each start.
        private fun save(ctx: AppContext) {
            val a = JSONArray()
            for (v in imported) if (v.pack == null) a.put(
                JSONObject().put("code", v.code).put("name", v.name).put("asset", v.asset)
                    .put("copyright", v.copyright).put("summary", v.summaryEn).put("description", v.descriptionEn)
                    .put("online", v.online).put("language", v.language)
            )
            list(ctx).writeText(a.toString())
        }

        private fun parse(json: String): List<BibleVersion> {
            val a = JSONArray(json)
            return (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                BibleVersion(
                    o.getString("code"), o.getString("name"), o.getString("asset"), o.optString("copyright"),
                    o.optString("summary"), o.optString("description"), imported = true,
                    online = o.optInt("online"), language = o.optString("language", "en"),
                )
            }
        }

        /** An empty Bible database with the given books, in the schema of the bundled ones. */
        internal fun create(ctx: AppContext, file: Path, books: List<BookInfo>) {
            ctx.sql.open(file.toString(), create = true).use { db ->
                db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT NOT NULL, osis TEXT NOT NULL, chapters INTEGER NOT NULL)")
                db.execSQL(
                    "CREATE TABLE verses (book INTEGER NOT NULL, chapter INTEGER NOT NULL, verse INTEGER NOT NULL, " +
                        "text TEXT NOT NULL, PRIMARY KEY (book, chapter, verse))"
                )
                db.execSQL("CREATE TABLE crossrefs (verse INTEGER NOT NULL, to_start INTEGER NOT NULL, to_end INTEGER NOT NULL, votes INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE headings (book INTEGER NOT NULL, chapter INTEGER NOT NULL, verse INTEGER NOT NULL, text TEXT NOT NULL)")
                for (b in books) db.execSQL("INSERT INTO books (id, name, osis, chapters) VALUES (?, ?, ?, ?)", arrayOf<Any?>(b.id, b.name, b.osis, b.chapters))
            }
        }
    }
}
