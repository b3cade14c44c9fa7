package com.tortabex.app.platform

/**
 * Opens a database through [SqlDriver] on first use, in the role
 * `android.database.sqlite.SQLiteOpenHelper` plays on Android.
 *
 * Subclasses override [onCreate] and [onUpgrade].
 */
abstract class SqlOpenHelper(
    private val driver: SqlDriver,
    val path: String,
    private val version: Int,
) : AutoCloseable {

    /** Build a brand-new database at the current [version]. */
    abstract fun onCreate(db: SqlDb)

    /** Bring [db] from [oldVersion] to [newVersion]. */
    abstract fun onUpgrade(db: SqlDb, oldVersion: Int, newVersion: Int)

    /**
     * Called for a corrupt database file at [path]. Does nothing by default.
     */
    open fun onCorruption(path: String) {
    }

    /**
     * Guards handle, so concurrent first accesses open the database once.
     */
    private val lock = Any()
    private var handle: SqlHelperHandle? = null

    private fun handle(): SqlHelperHandle = synchronized(lock) {
        // Opens only when no handle is held, and passes this helper to the driver.
        handle ?: driver.openHelper(path, version, this).also { handle = it }
    }

    /** Opened lazily on first access, and again after [close]. */
    val writableDatabase: SqlDb get() = handle().writable
    val readableDatabase: SqlDb get() = handle().readable

    override fun close() {
        // Runs under the same lock, so an open cannot race the reset; the next access reopens.
        synchronized(lock) {
            handle?.close()
            handle = null
        }
    }
}
