package com.tortabex.app.data

import com.tortabex.app.model.Sketch
import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.SqlCursor
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.SqlValues
import com.tortabex.app.platform.fs
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path

/**
 * One sync pass between the user database [db] and a [store]. Each synced table ([Sync.tables])
 * travels as one file, `<table>.json`, with all its rows and the uids deleted from it; each picture
 * put on a page travels as `images/<file>`. Rows meet by uid, or by their unique columns (a note's
 * verse, a day's reading of a chapter). Where both sides changed a row the later `modified` wins,
 * and a deletion wins over the changes made before it. Rows name their layer by its uid, since layer
 * ids differ from device to device, and this device's last place read goes under its row's uid.
 * Rows on a sketch page (book [Sketch.SKETCH_BOOK] + its id) name the page by its uid in the same way;
 * [sketchesChanged] is told when sketch pages came in.
 */
class SyncEngine(
    private val db: SqlDb,
    private val store: SyncStore,
    private val imagesDir: Path,
    private val sketchesChanged: (SqlDb) -> Unit,
) {

    suspend fun sync(): SyncResult = withContext(Dispatchers.IO) {
        val files = store.list().associateBy { it.name }
        val tables = Sync.tables(db)
        // Pictures go first, so that no device finds a page row whose picture isn't there yet.
        imageFiles(tables).filter { "images/$it" !in files && fs.exists(imagesDir.resolve(it)) }
            .forEach { store.write("images/$it", fs.read(imagesDir.resolve(it)) { readByteArray() }) }
        var received = 0
        var sent = 0
        for (name in tables) {
            val (r, s) = syncTable(Table(name), files)
            received += r
            sent += s
            if (name == "sketches" && r > 0) sketchesChanged(db)
        }
        var images = 0
        for (f in imageFiles(tables)) {
            val remote = files["images/$f"] ?: continue
            if (fs.exists(imagesDir.resolve(f))) continue
            fs.createDirectories(imagesDir)
            store.read(remote).let { bytes -> fs.write(imagesDir.resolve(f)) { write(bytes) } }
            images++
        }
        SyncResult(received, sent, images)
    }

    /** Merges the table's remote file in and sends the table when it has changes: (received, sent). */
    private fun syncTable(t: Table, files: Map<String, RemoteFile>): Pair<Int, Int> {
        val name = "${t.name}.json"
        val remote = files[name]
        val version = remote?.let { "${it.id} ${it.modified}" }
        val unsent = { count("SELECT (SELECT COUNT(*) FROM \"${t.name}\" WHERE dirty = 1) + " +
            "(SELECT COUNT(*) FROM removed WHERE tbl = ?)", t.name) > 0 || remote == null && count("SELECT COUNT(*) FROM \"${t.name}\"") > 0 }
        if (version == Sync.seen(db, name) && !unsent()) return 0 to 0
        val doc = remote?.let { JSONObject(store.read(it).decodeToString()) } ?: JSONObject()
        val received = transaction { mergeIn(t, doc) }
        if (!unsent()) {
            Sync.setSeen(db, name, version)
            return received to 0
        }

        // Send the whole table, with the deletions the file had and those made here.
        val removed = query("SELECT rowid, uid, at FROM removed WHERE tbl = ?", t.name) { Triple(getLong(0), getString(1)!!, getLong(2)) }
        val tombs = tombstones(doc)
        removed.forEach { (_, uid, at) -> tombs[uid] = maxOf(at, tombs[uid] ?: at) }
        val layers = query("SELECT id, uid FROM layers") { getLong(0) to getString(1)!! }.toMap()
        val sketches = query("SELECT id, uid FROM sketches") { getLong(0) to getString(1)!! }.toMap()
        val dirty = ArrayList<Pair<String, Long>>()
        val rows = JSONArray()
        query("SELECT ${t.columns.joinToString { "\"$it\"" }}, dirty FROM \"${t.name}\"") {
            val row = encode(t, this, layers, sketches)
            if (getInt(t.columns.size) != 0) dirty += row.getString("uid") to row.getLong("modified")
            rows.put(row)
        }
        val gone = JSONArray().apply { tombs.forEach { (uid, at) -> put(JSONObject().put("uid", uid).put("at", at)) } }
        store.write(name, JSONObject().put("rows", rows).put("removed", gone).toString().encodeToByteArray())
        transaction {
            dirty.forEach { (uid, modified) ->
                db.execSQL("UPDATE \"${t.name}\" SET dirty = 0 WHERE uid = ? AND modified = ?", arrayOf<Any?>(uid, modified))
            }
            removed.forEach { db.execSQL("DELETE FROM removed WHERE rowid = ?", arrayOf<Any?>(it.first)) }
        }
        if (t.name == "margin_images") dropImages(doc, removed.map { it.second }.toSet(), files)
        // What was just written is read once more next time: its new version isn't known here.
        Sync.setSeen(db, name, null)
        return received to dirty.size + removed.size
    }

    /** Applies the rows and deletions of a table's remote file; how many rows changed here. */
    private fun mergeIn(t: Table, doc: JSONObject): Int {
        var n = 0
        val deletedHere = HashMap<String, Long>()
        query("SELECT uid, at FROM removed WHERE tbl = ?", t.name) { getString(0)!! to getLong(1) }
            .forEach { (uid, at) -> deletedHere[uid] = maxOf(at, deletedHere[uid] ?: at) }
        val tombs = tombstones(doc)
        for ((uid, at) in tombs) {
            val here = modifiedOf(t, uid) ?: continue
            if (here <= at) n += db.delete(t.name, "uid = ?", arrayOf(uid))
        }
        val rows = doc.optJSONArray("rows") ?: JSONArray()
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val uid = r.getString("uid")
            val modified = r.getLong("modified")
            if ((deletedHere[uid] ?: -1) >= modified || (tombs[uid] ?: -1) >= modified) continue
            val here = modifiedOf(t, uid)
            if (here != null && here >= modified) continue
            val v = decode(t, r) ?: continue
            v.put("dirty", 0)
            if (here != null) {
                // The row keeps its id and, for the last place read, its device here.
                v.map.remove("id")
                v.map.remove("device")
                db.update(t.name, v, "uid = ?", arrayOf(uid))
            } else {
                insert(t, v)
            }
            n++
        }
        return n
    }

    /** Adds a row from elsewhere; a row here with the same unique columns is the same row under another uid. */
    private fun insert(t: Table, v: SqlValues) {
        val id = v.map["id"]
        if (id != null && count("SELECT COUNT(*) FROM \"${t.name}\" WHERE id = ?", id) > 0) v.map.remove("id")
        for (key in t.keys) {
            if (key.any { v.map[it] == null }) continue
            val where = key.joinToString(" AND ") { "\"$it\" = ?" }
            val same = query("SELECT rowid, modified FROM \"${t.name}\" WHERE $where", *key.map { v.map[it]!! }.toTypedArray()) {
                getLong(0) to getLong(1)
            }.firstOrNull() ?: continue
            if (same.second > (v.map["modified"] as Long)) {
                // This side's row is newer: it takes the other uid, and is sent under it.
                db.execSQL("UPDATE \"${t.name}\" SET uid = ?, dirty = 1 WHERE rowid = ?", arrayOf<Any?>(v.map["uid"], same.first))
            } else {
                v.map.remove("id")
                db.update(t.name, v, "rowid = ?", arrayOf(same.first.toString()))
            }
            return
        }
        db.insertWithOnConflict(t.name, null, v, SqlDb.CONFLICT_ABORT)
    }

    private fun encode(t: Table, c: SqlCursor, layers: Map<Long, String>, sketches: Map<Long, String>): JSONObject {
        val o = JSONObject()
        t.columns.forEachIndexed { i, col ->
            o.put(col, when {
                c.isNull(i) -> JSONObject.NULL
                col == "layer_id" -> layers[c.getLong(i)] ?: ""
                col == "book" && Sketch.isSketch(c.getInt(i)) -> sketches[Sketch.idOf(c.getInt(i))] ?: ""
                col in t.blobs -> Base64.encode(c.getBlob(i)!!)
                c.getType(i) == SqlCursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                c.getType(i) == SqlCursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                else -> c.getString(i)
            })
        }
        if (o.optString("device", "-") == "") o.put("device", o.getString("uid"))
        return o
    }

    /** The row [r] as values for this database; null when it is on a sketch page not here. */
    private fun decode(t: Table, r: JSONObject): SqlValues? {
        val v = SqlValues()
        for (col in t.columns) {
            if (!r.has(col)) continue
            when (val x = r.opt(col)) {
                null, JSONObject.NULL -> v.putNull(col)
                else -> when {
                    // A layer not here (never the case while layers go first) puts the row on the first one.
                    col == "layer_id" -> v.put(col, query("SELECT id FROM layers WHERE uid = ?", x) { getLong(0) }.firstOrNull()
                        ?: query("SELECT id FROM layers ORDER BY sort, id LIMIT 1") { getLong(0) }.firstOrNull())
                    // A sketch page not here (never the case while sketch pages go first) has nowhere to show the row.
                    col == "book" && x is String -> v.put(col, Sketch.SKETCH_BOOK +
                        (query("SELECT id FROM sketches WHERE uid = ?", x) { getLong(0) }.firstOrNull() ?: return null))
                    col in t.blobs -> v.put(col, Base64.decode(x.toString()))
                    x is Long -> v.put(col, x)
                    x is Double -> v.put(col, x)
                    x is Boolean -> v.put(col, x)
                    else -> v.put(col, x.toString())
                }
            }
        }
        return v
    }

    /** The pictures of a page whose rows went from here, and that no row here shows any more, leave the store too. */
    private fun dropImages(doc: JSONObject, removedUids: Set<String>, files: Map<String, RemoteFile>) {
        val rows = doc.optJSONArray("rows") ?: return
        val used = imageFiles(listOf("margin_images")).toSet()
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val f = r.optString("file")
            if (r.getString("uid") in removedUids && f !in used) files["images/$f"]?.let(store::delete)
        }
    }

    private fun imageFiles(tables: List<String>): List<String> =
        if ("margin_images" in tables) query("SELECT DISTINCT file FROM margin_images") { getString(0)!! } else emptyList()

    private fun tombstones(doc: JSONObject): HashMap<String, Long> {
        val out = HashMap<String, Long>()
        val a = doc.optJSONArray("removed") ?: return out
        for (i in 0 until a.length()) a.getJSONObject(i).let { out[it.getString("uid")] = it.getLong("at") }
        return out
    }

    private fun modifiedOf(t: Table, uid: String): Long? =
        query("SELECT modified FROM \"${t.name}\" WHERE uid = ?", uid) { getLong(0) }.firstOrNull()

    private fun count(sql: String, vararg args: Any): Int = query(sql, *args) { getInt(0) }.first()

    private fun <T> query(sql: String, vararg args: Any, row: SqlCursor.() -> T): List<T> =
        db.rawQuery(sql, Array(args.size) { args[it].toString() }).use { c -> buildList { while (c.moveToNext()) add(c.row()) } }

    private inline fun <T> transaction(block: () -> T): T {
        db.beginTransaction()
        try {
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** A synced table's columns (all but `dirty`), which of them hold blobs, and its sets of unique columns. */
    private inner class Table(val name: String) {
        val columns = query("SELECT name FROM pragma_table_info(?) WHERE name <> 'dirty' ORDER BY cid", name) { getString(0)!! }
        val blobs = query("SELECT name FROM pragma_table_info(?) WHERE type = 'BLOB'", name) { getString(0)!! }.toSet()
        val keys = query("SELECT name FROM pragma_index_list(?) WHERE \"unique\" = 1", name) { getString(0)!! }
            .map { index -> query("SELECT name FROM pragma_index_info(?) ORDER BY seqno", index) { getString(0)!! } }
    }
}
