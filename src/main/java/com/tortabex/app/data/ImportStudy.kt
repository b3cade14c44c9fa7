package com.tortabex.app.data

import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.SqlDb

/**
 * The study data of an imported Bible, kept in its own database in the tables of the bundled
 * study data (`paragraphs`, `red_letters`, under the version's code), where [StudyRepository]
 * reads it for that version.
 */
object ImportStudy {
    /** Whether [db] holds its study data. */
    fun isBuilt(db: SqlDb): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'red_letters'", null).use { it.count > 0 }

    /**
     * Builds the study data of [db], the version [code]: paragraphs and words of Jesus as
     * [parsed] marks them; where it marks no paragraphs (or there is nothing parsed), those of
     * [borrowed] for each chapter the version has.
     */
    fun build(db: SqlDb, code: String, parsed: BibleImport.Parsed?, borrowed: (book: Int, chapter: Int) -> Set<Int>) {
        val paragraphs = parsed?.paragraphs ?: db.rawQuery("SELECT DISTINCT book, chapter FROM verses", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getInt(0) to c.getInt(1)) }
        }.flatMap { (b, ch) -> borrowed(b, ch).map { VerseId.of(b, ch, it) } }
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS paragraphs (version TEXT NOT NULL, vid INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS red_letters (version TEXT NOT NULL, vid INTEGER NOT NULL, first_word INTEGER NOT NULL, last_word INTEGER)")
            db.execSQL("DELETE FROM paragraphs WHERE version = ?", arrayOf(code))
            db.execSQL("DELETE FROM red_letters WHERE version = ?", arrayOf(code))
            for (vid in paragraphs) db.execSQL("INSERT INTO paragraphs (version, vid) VALUES (?, ?)", arrayOf(code, vid))
            for ((vid, runs) in parsed?.red.orEmpty()) for (r in runs) {
                db.execSQL("INSERT INTO red_letters (version, vid, first_word, last_word) VALUES (?, ?, ?, ?)", arrayOf(code, vid, r.first, r.last))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
