package com.tortabex.app.platform

/**
 * An open database connection.
 */
interface SqlDb : AutoCloseable {
    /** Filesystem path this connection was opened against. */
    val path: String

    val isOpen: Boolean

    fun execSQL(sql: String)
    /**
     * Takes bind args of any type, while rawQuery takes only strings or null.
     */
    fun execSQL(sql: String, args: Array<Any?>)

    /** Run [sql] as a query. */
    fun rawQuery(sql: String, args: Array<String>?): SqlCursor

    /**
     * Insert [values] into [table]. [conflict] is one of the `CONFLICT_*`
     * constants below.
     */
    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: SqlValues, conflict: Int): Long

    /** Insert with no conflict strategy. */
    fun insert(table: String, nullColumnHack: String?, values: SqlValues): Long =
        insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE)
    fun update(table: String, values: SqlValues, where: String?, whereArgs: Array<String>?): Int
    fun delete(table: String, where: String?, whereArgs: Array<String>?): Int

    /**
     * Intended order: beginTransaction, then setTransactionSuccessful once the work succeeded,
     * then endTransaction, typically in a finally block.
     */
    fun beginTransaction()
    fun setTransactionSuccessful()
    fun endTransaction()

    fun getVersion(): Int
    fun setVersion(v: Int)

    companion object {
        /**
         * Values for insertWithOnConflict's conflict argument; insert passes CONFLICT_NONE.
         */
        const val CONFLICT_NONE = 0
        const val CONFLICT_ROLLBACK = 1
        const val CONFLICT_ABORT = 2
        const val CONFLICT_FAIL = 3
        const val CONFLICT_IGNORE = 4
        const val CONFLICT_REPLACE = 5
    }
}
