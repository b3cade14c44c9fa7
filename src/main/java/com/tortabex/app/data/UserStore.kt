package com.tortabex.app.data

import com.tortabex.app.AppConfig
import com.tortabex.app.model.Bookmark
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Layer
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.Paper
import com.tortabex.app.model.Region
import com.tortabex.app.model.SearchHit
import com.tortabex.app.model.Sketch
import com.tortabex.app.model.TypedNote
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlCursor
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.SqlOpenHelper
import com.tortabex.app.platform.SqlValues
import com.tortabex.app.platform.nowMillis
import com.tortabex.app.platform.randomHex
import com.tortabex.app.platform.today
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The person's own data in `userdata.db`: layers, ink, highlights, notes, bookmarks, margin texts
 * and pictures, the last place read and the reading clock.
 *
 * Every synced row carries a `uid` (its identity across devices), `modified` (ms) and `dirty`
 * (1 until a sync has sent it); deleted rows leave their uid in `removed`.
 * Ink over a version's text carries that version's code; all other ink carries "".
 */
class UserStore(ctx: AppContext) :
    SqlOpenHelper(ctx.sql, ctx.getDatabasePath("userdata.db").toString(), VERSION) {

    init {
        // Snapshot the data a newly installed build is about to open (the open itself is lazy).
        DataSafety.beforeOpening(ctx, AppConfig.versionCode, AppConfig.versionName)
    }

    override fun onCreate(db: SqlDb) {
        createTables(db)
        db.put("layers", SqlValues().apply {
            put("name", "My Notes"); put("color", DEFAULT_LAYER_COLOR); put("visible", true)
            put("locked", false); put("sort", 0); put("opacity", 1f)
        })
        // Every device starts with this layer: one uid makes it the same layer everywhere, and a
        // `modified` of 0 lets a change made to it anywhere win over a device that just made it.
        db.execSQL("UPDATE layers SET uid = ?, modified = 0", arrayOf<Any?>(DEFAULT_LAYER_UID))
    }

    // Version 1 is the first schema; any later one that only adds tables gets them here.
    override fun onUpgrade(db: SqlDb, oldVersion: Int, newVersion: Int) = createTables(db)

    private fun createTables(db: SqlDb) {
        val sync = "uid TEXT NOT NULL, modified INTEGER NOT NULL, dirty INTEGER NOT NULL DEFAULT 1"
        for (sql in listOf(
            "CREATE TABLE IF NOT EXISTS layers(id INTEGER PRIMARY KEY, name TEXT NOT NULL, color INTEGER NOT NULL, " +
                "visible INTEGER NOT NULL, locked INTEGER NOT NULL, sort INTEGER NOT NULL, opacity REAL NOT NULL, $sync)",
            "CREATE TABLE IF NOT EXISTS strokes(id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, icon TEXT, " +
                "book INTEGER NOT NULL, chapter INTEGER NOT NULL, region INTEGER NOT NULL, verse INTEGER NOT NULL, " +
                "highlighter INTEGER NOT NULL, color INTEGER NOT NULL, width REAL NOT NULL, points BLOB NOT NULL, " +
                "version TEXT NOT NULL, $sync)",
            "CREATE INDEX IF NOT EXISTS strokes_place ON strokes(book, chapter)",
            "CREATE TABLE IF NOT EXISTS highlights(id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, version TEXT NOT NULL, " +
                "book INTEGER NOT NULL, chapter INTEGER NOT NULL, color INTEGER NOT NULL, entries TEXT NOT NULL, " +
                "created INTEGER NOT NULL, $sync)",
            "CREATE INDEX IF NOT EXISTS highlights_place ON highlights(book, chapter)",
            "CREATE TABLE IF NOT EXISTS notes(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, chapter INTEGER NOT NULL, " +
                "verse INTEGER NOT NULL, end_verse INTEGER NOT NULL, text TEXT NOT NULL, $sync, UNIQUE(book, chapter, verse))",
            "CREATE TABLE IF NOT EXISTS bookmarks(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, chapter INTEGER NOT NULL, " +
                "verse INTEGER NOT NULL, created INTEGER NOT NULL, folder TEXT NOT NULL, $sync)",
            "CREATE TABLE IF NOT EXISTS margin_texts(id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, book INTEGER NOT NULL, " +
                "chapter INTEGER NOT NULL, region INTEGER NOT NULL, x REAL NOT NULL, y REAL NOT NULL, width REAL NOT NULL, " +
                "text TEXT NOT NULL, size REAL NOT NULL, color INTEGER NOT NULL, $sync)",
            "CREATE INDEX IF NOT EXISTS margin_texts_place ON margin_texts(book, chapter)",
            "CREATE TABLE IF NOT EXISTS margin_images(id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, book INTEGER NOT NULL, " +
                "chapter INTEGER NOT NULL, region INTEGER NOT NULL, x REAL NOT NULL, y REAL NOT NULL, width REAL NOT NULL, " +
                "height REAL NOT NULL, file TEXT NOT NULL, $sync)",
            "CREATE INDEX IF NOT EXISTS margin_images_place ON margin_images(book, chapter)",
            // One row per device; this device's is "".
            "CREATE TABLE IF NOT EXISTS last_read(device TEXT PRIMARY KEY, book INTEGER NOT NULL, chapter INTEGER NOT NULL, " +
                "verse INTEGER NOT NULL, at INTEGER NOT NULL, $sync)",
            // Seconds read per day and chapter; day as yyyy-mm-dd.
            "CREATE TABLE IF NOT EXISTS reading(day TEXT NOT NULL, book INTEGER NOT NULL, chapter INTEGER NOT NULL, " +
                "seconds INTEGER NOT NULL, $sync, PRIMARY KEY(day, book, chapter))",
            "CREATE TABLE IF NOT EXISTS removed(tbl TEXT NOT NULL, uid TEXT NOT NULL, at INTEGER NOT NULL)",
            // Version 2: sketch pages; what is put on one is kept under its book, SKETCH_BOOK + id.
            "CREATE TABLE IF NOT EXISTS sketches(id INTEGER PRIMARY KEY, name TEXT NOT NULL, paper TEXT NOT NULL, " +
                "link_book INTEGER NOT NULL, link_chapter INTEGER NOT NULL, link_verse INTEGER NOT NULL, height REAL NOT NULL, " +
                "created INTEGER NOT NULL, note INTEGER NOT NULL, page_theme TEXT NOT NULL, $sync)",
        )) db.execSQL(sql)
    }

    // ---------- Layers ----------

    fun layers(): List<Layer> = query("SELECT id, name, color, visible, locked, sort, opacity FROM layers ORDER BY sort, id") {
        Layer(getLong(0), getString(1)!!, getInt(2), getInt(3) != 0, getInt(4) != 0, getInt(5), getFloat(6))
    }

    /** A new visible, unlocked layer placed after the others. */
    fun addLayer(name: String, color: Int): Layer {
        val sort = query("SELECT COALESCE(MAX(sort), -1) + 1 FROM layers") { getInt(0) }.first()
        val id = writableDatabase.put("layers", SqlValues().apply {
            put("name", name); put("color", color); put("visible", true)
            put("locked", false); put("sort", sort); put("opacity", 1f)
        })
        return Layer(id, name, color, visible = true, locked = false, sort = sort)
    }

    fun renameLayer(id: Long, name: String) = change("layers", id) { put("name", name) }
    fun setLayerVisible(id: Long, visible: Boolean) = change("layers", id) { put("visible", visible) }
    fun setLayerLocked(id: Long, locked: Boolean) = change("layers", id) { put("locked", locked) }

    // ---------- Ink, pictures and highlights of a chapter ----------

    /** Ink and pictures of a page that belong to no version (margins, study panes, sketch pages). */
    fun loadMargin(book: Int, chapter: Int): Pair<List<InkStroke>, List<MarginImage>> =
        strokes(book, chapter, "") to query(
            "SELECT id, layer_id, book, chapter, region, x, y, width, height, file FROM margin_images " +
                "WHERE book = ? AND chapter = ? ORDER BY id", book, chapter,
        ) {
            MarginImage(getLong(0), getLong(1), getInt(2), getInt(3), Region.of(getInt(4)),
                getFloat(5), getFloat(6), getFloat(7), getFloat(8), getString(9)!!)
        }

    /** The ink written over [version]'s text of a chapter, and the highlights made in it. */
    fun loadText(version: String, book: Int, chapter: Int): Pair<List<InkStroke>, List<Highlight>> =
        strokes(book, chapter, version) to chapterHighlights(book, chapter).filter { it.version == version }

    /** The text boxes of a page. */
    fun loadTexts(book: Int, chapter: Int): List<MarginText> = query(
        "SELECT id, layer_id, book, chapter, region, x, y, width, text, size, color FROM margin_texts " +
            "WHERE book = ? AND chapter = ? ORDER BY id", book, chapter,
    ) {
        MarginText(getLong(0), getLong(1), getInt(2), getInt(3), Region.of(getInt(4)),
            getFloat(5), getFloat(6), getFloat(7), getString(8)!!, getFloat(9), getInt(10))
    }

    private fun strokes(book: Int, chapter: Int, version: String): List<InkStroke> = query(
        "SELECT id, layer_id, icon, book, chapter, region, verse, highlighter, color, width, points, version " +
            "FROM strokes WHERE book = ? AND chapter = ? AND version = ? ORDER BY id", book, chapter, version,
    ) {
        InkStroke(getLong(0), getLong(1), getString(2), getInt(3), getInt(4), Region.of(getInt(5)), getInt(6),
            getInt(7) != 0, getInt(8), getFloat(9), getBlob(10)!!.floats(), getString(11)!!)
    }

    /** Adds [s], or writes it over the stroke with its id. */
    fun addStroke(s: InkStroke) {
        writableDatabase.put("strokes", SqlValues().apply {
            put("id", s.id); put("layer_id", s.layerId); put("icon", s.icon); put("book", s.book)
            put("chapter", s.chapter); put("region", s.region.code); put("verse", s.verse)
            put("highlighter", s.isHighlight); put("color", s.color); put("width", s.width)
            put("points", s.points.bytes()); put("version", s.version)
        }, "id")
    }

    fun removeStroke(id: Long) = drop("strokes", id)

    /** Saves [image] (new, moved or resized) under its id. */
    fun saveImage(image: MarginImage) {
        writableDatabase.put("margin_images", SqlValues().apply {
            put("id", image.id); put("layer_id", image.layerId); put("book", image.book)
            put("chapter", image.chapter); put("region", image.region.code); put("x", image.x); put("y", image.y)
            put("width", image.width); put("height", image.height); put("file", image.file)
        }, "id")
    }

    fun removeImage(id: Long) = drop("margin_images", id)

    /** Saves [text] (new, edited, moved or resized) under its id. */
    fun saveText(text: MarginText) {
        writableDatabase.put("margin_texts", SqlValues().apply {
            put("id", text.id); put("layer_id", text.layerId); put("book", text.book)
            put("chapter", text.chapter); put("region", text.region.code); put("x", text.x); put("y", text.y)
            put("width", text.width); put("text", text.text); put("size", text.size); put("color", text.color)
        }, "id")
    }

    fun removeText(id: Long) = drop("margin_texts", id)

    /** The highlights of a chapter in every version. */
    fun chapterHighlights(book: Int, chapter: Int): List<Highlight> =
        highlights("WHERE book = ? AND chapter = ?", book, chapter)

    /** Every highlight, newest first. */
    fun highlights(): List<Highlight> = highlights("")

    private fun highlights(where: String, vararg args: Any): List<Highlight> = query(
        "SELECT id, layer_id, version, book, chapter, color, entries, created FROM highlights $where " +
            "ORDER BY created DESC, id", *args,
    ) {
        // entries: "verse:start-end" joined by commas
        val entries = getString(6)!!.split(',').filter { it.isNotEmpty() }.map { e ->
            val (v, range) = e.split(':')
            HighlightEntry(v.toInt(), range.substringBefore('-').toInt(), range.substringAfter('-').toInt())
        }
        Highlight(getLong(0), getLong(1), getString(2)!!, getInt(3), getInt(4), getInt(5), entries, getLong(7))
    }

    /** Adds [h], or writes it over the highlight with its id. */
    fun addHighlight(h: Highlight) {
        writableDatabase.put("highlights", SqlValues().apply {
            put("id", h.id); put("layer_id", h.layerId); put("version", h.version); put("book", h.book)
            put("chapter", h.chapter); put("color", h.color)
            put("entries", h.entries.joinToString(",") { "${it.verse}:${it.start}-${it.end}" })
            put("created", h.created)
        }, "id")
    }

    fun removeHighlight(id: Long) = drop("highlights", id)

    // ---------- Notes ----------

    /** The typed notes of a chapter, keyed by their first verse. */
    fun notes(book: Int, chapter: Int): Map<Int, TypedNote> = query(
        "SELECT verse, end_verse, text FROM notes WHERE book = ? AND chapter = ?", book, chapter,
    ) { TypedNote(getInt(0), getInt(1), getString(2)!!) }.associateBy { it.verse }

    /** Sets the note starting at [verse] and running to [endVerse]; blank [text] removes it. */
    fun setNote(book: Int, chapter: Int, verse: Int, endVerse: Int, text: String) {
        if (text.isBlank()) {
            drop("notes", "book = ? AND chapter = ? AND verse = ?", book, chapter, verse)
            return
        }
        writableDatabase.put("notes", SqlValues().apply {
            put("book", book); put("chapter", chapter); put("verse", verse)
            put("end_verse", endVerse); put("text", text)
        }, "book", "chapter", "verse")
    }

    /** Notes in books [lo]..[hi] holding every word of [q] (case ignored); all of them when it has none. */
    fun searchNotes(q: String, lo: Int, hi: Int): List<SearchHit> {
        val words = q.split(' ').filter { it.isNotEmpty() }
        return query(
            "SELECT book, chapter, verse, text FROM notes WHERE book BETWEEN ? AND ? ORDER BY book, chapter, verse", lo, hi,
        ) { SearchHit(getInt(0), getInt(1), getInt(2), getString(3)!!) }
            .filter { hit -> words.all { hit.text.contains(it, ignoreCase = true) } }
    }

    // ---------- Bookmarks ----------

    /** Every bookmark, newest first. */
    fun bookmarks(): List<Bookmark> = query("SELECT id, book, chapter, verse, created, folder FROM bookmarks ORDER BY created DESC, id DESC") {
        Bookmark(getLong(0), getInt(1), getInt(2), getInt(3), getLong(4), getString(5)!!)
    }

    fun addBookmark(book: Int, chapter: Int, verse: Int, folder: String = ""): Bookmark {
        val created = nowMillis()
        val id = writableDatabase.put("bookmarks", SqlValues().apply {
            put("book", book); put("chapter", chapter); put("verse", verse); put("created", created); put("folder", folder)
        })
        return Bookmark(id, book, chapter, verse, created, folder)
    }

    fun removeBookmark(id: Long) = drop("bookmarks", id)

    // ---------- Last place read and the reading clock ----------

    fun setLastRead(book: Int, chapter: Int, verse: Int) {
        writableDatabase.put("last_read", SqlValues().apply {
            put("device", ""); put("book", book); put("chapter", chapter); put("verse", verse); put("at", nowMillis())
        }, "device")
    }

    /** The newest place read on any device; [LastRead.device] is null for this one. */
    fun lastRead(): LastRead? = query("SELECT book, chapter, verse, at, device FROM last_read ORDER BY at DESC LIMIT 1") {
        LastRead(getInt(0), getInt(1), getInt(2), getLong(3), getString(4)!!.ifEmpty { null })
    }.firstOrNull()

    /** Adds [seconds] of reading in a chapter to [day] (yyyy-mm-dd). */
    fun addReading(book: Int, chapter: Int, seconds: Int, day: String = today()) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val had = query("SELECT seconds FROM reading WHERE day = ? AND book = ? AND chapter = ?", day, book, chapter) {
                getInt(0)
            }.firstOrNull() ?: 0
            db.put("reading", SqlValues().apply {
                put("day", day); put("book", book); put("chapter", chapter); put("seconds", had + seconds)
            }, "day", "book", "chapter")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Seconds read per day (yyyy-mm-dd), oldest day first. */
    fun readingDays(): List<Pair<String, Int>> =
        query("SELECT day, SUM(seconds) FROM reading GROUP BY day ORDER BY day") { getString(0)!! to getInt(1) }

    /** Seconds read per book. */
    fun bookSeconds(): Map<Int, Int> =
        query("SELECT book, SUM(seconds) FROM reading GROUP BY book") { getInt(0) to getInt(1) }.toMap()

    /** Chapters with any reading time, as book * 1000 + chapter. */
    fun readChapters(): Set<Int> =
        query("SELECT DISTINCT book, chapter FROM reading") { getInt(0) * 1000 + getInt(1) }.toSet()

    // ---------- Sketch pages ----------

    /** Every sketch page in [db] (this store's), the oldest first. */
    fun sketches(db: SqlDb = readableDatabase): List<Sketch> = db.rawQuery(
        "SELECT id, name, paper, link_book, link_chapter, link_verse, height, created, note, uid, page_theme FROM sketches ORDER BY id", null,
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(Sketch(c.getLong(0), c.getString(1)!!, Paper.entries.firstOrNull { it.name == c.getString(2) } ?: Paper.BLANK,
                c.getInt(3), c.getInt(4), c.getInt(5), c.getFloat(6), c.getLong(7), c.getInt(8) != 0, c.getString(9)!!, c.getString(10)!!))
        }
    }

    /** Adds a sketch page under a new id and returns it as stored. */
    fun addSketch(s: Sketch): Sketch {
        val uid = s.uid.ifEmpty { Sketch.newUid(s.created) }
        val id = writableDatabase.put("sketches", SqlValues().apply {
            put("name", s.name); put("paper", s.paper.name); put("link_book", s.linkBook); put("link_chapter", s.linkChapter)
            put("link_verse", s.linkVerse); put("height", s.height); put("created", s.created); put("note", s.note)
            put("page_theme", s.pageTheme); put("uid", uid)
        })
        return s.copy(id = id, uid = uid)
    }

    // ---------- Row plumbing ----------

    private fun <T> query(sql: String, vararg args: Any, row: SqlCursor.() -> T): List<T> =
        readableDatabase.rawQuery(sql, Array(args.size) { args[it].toString() }).use { c ->
            buildList { while (c.moveToNext()) add(c.row()) }
        }

    /** Updates some columns of the row [id] of [table], marking it changed. */
    private fun change(table: String, id: Long, values: SqlValues.() -> Unit) {
        val v = SqlValues().apply(values)
        v.put("modified", nowMillis()); v.put("dirty", 1)
        writableDatabase.update(table, v, "id = ?", arrayOf(id.toString()))
    }

    private fun drop(table: String, id: Long) = drop(table, "id = ?", id)

    /** Deletes the rows of [table] that match, leaving their uids in `removed` for the next sync. */
    private fun drop(table: String, where: String, vararg args: Any) {
        val db = writableDatabase
        val bound = Array(args.size) { args[it].toString() }
        db.beginTransaction()
        try {
            db.execSQL("INSERT INTO removed(tbl, uid, at) SELECT ?, uid, ? FROM $table WHERE $where",
                arrayOf<Any?>(table, nowMillis(), *bound))
            db.delete(table, where, bound)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val VERSION = 2
        val DEFAULT_LAYER_COLOR = 0xFF1565C0.toInt()
        private const val DEFAULT_LAYER_UID = "layer-my-notes"

        /**
         * Writes [values] over the row whose [key] columns match theirs, or adds a row with a new
         * uid (unless [values] carry one) when none does (always when [key] is empty). Returns the row id.
         */
        private fun SqlDb.put(table: String, values: SqlValues, vararg key: String): Long {
            values.put("modified", nowMillis()); values.put("dirty", 1)
            // One transaction, so two writers of the same key can't both find no row and both add one.
            beginTransaction()
            try {
                if (key.isNotEmpty()) {
                    val where = key.joinToString(" AND ") { "$it = ?" }
                    val args = Array(key.size) { values.getAsString(key[it])!! }
                    if (update(table, values, where, args) > 0) return (values.map["id"] as? Long ?: 0L).also { setTransactionSuccessful() }
                }
                if (values.getAsString("uid") == null) values.put("uid", randomHex(32))
                return insertWithOnConflict(table, null, values, SqlDb.CONFLICT_ABORT).also { setTransactionSuccessful() }
            } finally {
                endTransaction()
            }
        }

        private fun FloatArray.bytes(): ByteArray =
            ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN).also { b -> forEach { b.putFloat(it) } }.array()

        private fun ByteArray.floats(): FloatArray =
            ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).let { b -> FloatArray(size / 4) { b.getFloat() } }
    }
}
