package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import okio.Path

/** The text kept on this computer of a version read online, in its own database [file]. */
class OnlineBible(private val ctx: AppContext, private val file: String) {
    /** Adds the chapters held in the database [from] (opened with [open]) that are not here yet. */
    fun mergeFrom(open: (String) -> SqlDb, from: Path) {
        open(from.toString()).use { src ->
            ctx.sql.open(file).use { db ->
                db.beginTransaction()
                try {
                    src.rawQuery("SELECT book, chapter, verse, text FROM verses", null).use { c ->
                        while (c.moveToNext()) db.execSQL(
                            "INSERT OR IGNORE INTO verses (book, chapter, verse, text) VALUES (?, ?, ?, ?)",
                            arrayOf(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)),
                        )
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }
}
