package com.tortabex.app.data

import com.tortabex.app.platform.SqlDb

/** Bookkeeping the Drive sync reads in the user database. */
object Sync {
    /** Marks every row of every synced table (those with a `dirty` column) changed, so the next sync sends it. */
    fun markAllChanged(db: SqlDb) {
        for (t in tables(db)) db.execSQL("UPDATE \"$t\" SET dirty = 1")
    }

    /** The synced tables, those with a `dirty` column; layers, then sketch pages first, so that rows on them find them. */
    fun tables(db: SqlDb): List<String> {
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)!!) }
        }
        return tables.filter { t ->
            db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name = 'dirty'", arrayOf(t)).use { it.count > 0 }
        }.sortedBy { when (it) { "layers" -> 0; "sketches" -> 1; else -> 2 } }
    }

    /** The version of the remote file [name] last merged in, or null when it has to be read. */
    fun seen(db: SqlDb, name: String): String? {
        db.execSQL(SEEN)
        return db.rawQuery("SELECT version FROM sync_seen WHERE name = ?", arrayOf(name)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun setSeen(db: SqlDb, name: String, version: String?) {
        db.execSQL(SEEN)
        if (version == null) db.execSQL("DELETE FROM sync_seen WHERE name = ?", arrayOf(name))
        else db.execSQL("INSERT OR REPLACE INTO sync_seen(name, version) VALUES (?, ?)", arrayOf(name, version))
    }

    /** After signing out: everything is read again and sent, so the next account signed in gets all of it. */
    fun forget(db: SqlDb) {
        db.execSQL(SEEN)
        db.execSQL("DELETE FROM sync_seen")
        markAllChanged(db)
    }

    private const val SEEN = "CREATE TABLE IF NOT EXISTS sync_seen(name TEXT PRIMARY KEY, version TEXT NOT NULL)"
}
