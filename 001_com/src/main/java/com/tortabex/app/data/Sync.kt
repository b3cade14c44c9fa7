package com.tortabex.app.data

import com.tortabex.app.platform.SqlDb

/** Bookkeeping the Drive sync reads in the user database. */
object Sync {
    /** Marks every row of every synced table (those with a `dirty` column) changed, so the next sync sends it. */
    fun markAllChanged(db: SqlDb) {
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)!!) }
        }
        for (t in tables) {
            val synced = db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name = 'dirty'", arrayOf(t)).use { it.count > 0 }
            if (synced) db.execSQL("UPDATE \"$t\" SET dirty = 1")
        }
    }
}
