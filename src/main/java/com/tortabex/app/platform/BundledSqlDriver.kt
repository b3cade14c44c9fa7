/*
 * Opens database files through the bundled androidx.sqlite driver, wrapping each connection in
 * BundledSqlDb and turning open failures into SqlException. openHelper creates the file if needed,
 * switches it to WAL, and runs onCreate or onUpgrade inside one transaction when the stored
 * user_version differs from the requested version, then records the new version. The returned
 * handle exposes that single connection as both readable and writable.
 */
package com.tortabex.app.platform

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import okio.Path.Companion.toPath

class BundledSqlDriver : SqlDriver {
    private val driver = BundledSQLiteDriver()

    override fun open(path: String, readOnly: Boolean, create: Boolean): SqlDb {
        // SQLite open flags: READONLY = 1, READWRITE = 2, CREATE = 4, FULLMUTEX = 0x10000
        val flags = (if (readOnly) 1 else 2) or (if (create) 4 else 0) or
            0x10000
        val conn = try {
            driver.open(path, flags)
        } catch (e: Exception) {
            throw SqlException("Couldn't open $path: ${e.message}", e)
        }
        return BundledSqlDb(conn, path)
    }

    override fun openHelper(path: String, version: Int, helper: SqlOpenHelper): SqlHelperHandle {
        // the db file's parent directory may not exist yet
        path.toPath().parent?.let { fs.createDirectories(it) }
        val db = open(path, create = true) as BundledSqlDb
        // A failure below closes the connection before it is passed on.
        try {
            // switch to write-ahead logging
            db.execSQL("PRAGMA journal_mode=WAL")
            val old = db.getVersion()
            // A new file has user_version 0 and takes the onCreate path; an older version is
            // upgraded and a newer one is refused.
            if (old != version) {
                if (old > version) throw SqlException("Can't downgrade $path from version $old to $version")
                db.beginTransaction()
                try {
                    if (old == 0) helper.onCreate(db) else helper.onUpgrade(db, old, version)
                    db.setVersion(version)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        } catch (e: Exception) {
            db.close(); throw e
        }
        return object : SqlHelperHandle {
            override val writable: SqlDb = db
            override val readable: SqlDb = db
            override fun close() = db.close()
        }
    }
}
