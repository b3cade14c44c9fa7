/*
 * Implements SqlDb on one androidx.sqlite connection and serializes every operation behind a
 * single ReentrantLock. Each public call goes through run, which takes the lock and rewraps any
 * non-SqlException failure as SqlException. Statements are prepared, bound positionally and closed
 * within that one call. Transactions hold the lock from beginTransaction to the matching
 * endTransaction, so begin and end calls must be paired on the same thread.
 */
package com.tortabex.app.platform

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** androidx.sqlite implementation. Thread-safe; re-entrant transactions via a depth counter
 *  (nested transactions are flat: any unsuccessful level rolls back the whole transaction). */
class BundledSqlDb(
    private val conn: SQLiteConnection,
    override val path: String,
) : SqlDb {
    /**
     * Reentrant so that a thread holding it across a transaction can still enter run for each
     * statement; each beginTransaction locks once and each endTransaction unlocks once.
     */
    private val lock = ReentrantLock()
    private var open = true
    /**
     * Nesting level of open transactions; BEGIN is issued only when it rises from 0, and COMMIT or
     * ROLLBACK only when it falls back to 0.
     */
    private var depth = 0
    private var allGood = true
    /**
     * One flag per open level, pushed false on begin, set by setTransactionSuccessful and popped
     * on end; any popped false clears allGood.
     */
    private val thisGood = ArrayList<Boolean>()

    override val isOpen get() = open

    private fun <T> run(block: () -> T): T = lock.withLock {
        try {
            block()
        } catch (e: SqlException) {
            throw e
        } catch (e: Exception) {
            throw SqlException(e.message, e)
        }
    }

    /**
     * SQL parameters are 1-based, so args ["a", 3] bind text "a" at 1 and long 3 at 2; unlisted
     * types are bound as their toString text.
     */
    private fun bind(stmt: SQLiteStatement, args: Array<out Any?>?) {
        args?.forEachIndexed { i, a ->
            val idx = i + 1
            when (a) {
                null -> stmt.bindNull(idx)
                is String -> stmt.bindText(idx, a)
                is Long -> stmt.bindLong(idx, a)
                is Int -> stmt.bindLong(idx, a.toLong())
                is Short -> stmt.bindLong(idx, a.toLong())
                is Byte -> stmt.bindLong(idx, a.toLong())
                is Boolean -> stmt.bindLong(idx, if (a) 1L else 0L)
                is Double -> stmt.bindDouble(idx, a)
                is Float -> stmt.bindDouble(idx, a.toDouble())
                is ByteArray -> stmt.bindBlob(idx, a)
                else -> stmt.bindText(idx, a.toString())
            }
        }
    }

    override fun execSQL(sql: String) {
        execSQL(sql, emptyArray())
    }

    override fun execSQL(sql: String, args: Array<Any?>) = run {
        conn.prepare(sql).use { st ->
            bind(st, args)
            // Runs the statement to completion and discards any rows it returns.
            while (st.step()) Unit
        }
    }

    /**
     * Copies every row into memory before use closes the statement, so the RowsCursor is built
     * only from the copied names and rows.
     */
    override fun rawQuery(sql: String, args: Array<String>?): SqlCursor = run {
        conn.prepare(sql).use { st ->
            bind(st, args)
            val cols = st.columnCount
            val names = (0 until cols).map { st.getColumnName(it) }
            val rows = ArrayList<Array<Any?>>()
            while (st.step()) {
                val row = arrayOfNulls<Any>(cols)
                for (i in 0 until cols) {
                    // SQLite column types: 1 integer, 2 float, 3 text, 4 blob, 5 null
                    row[i] = when (st.getColumnType(i)) {
                        5 -> null
                        1 -> st.getLong(i)
                        2 -> st.getDouble(i)
                        4 -> st.getBlob(i)
                        else -> st.getText(i)
                    }
                }
                rows.add(row)
            }
            RowsCursor(names, rows)
        }
    }

    /**
     * Reads the first column of the first row, or 0 when there is none; it takes no lock, so it is
     * called only inside run.
     */
    private fun one(sql: String): Long = conn.prepare(sql).use { st ->
        if (st.step()) st.getLong(0) else 0L
    }

    override fun insertWithOnConflict(table: String, nullColumnHack: String?, values: SqlValues, conflict: Int): Long =
        run {
            val verb = when (conflict) {
                5 -> "INSERT OR REPLACE"
                4 -> "INSERT OR IGNORE"
                2 -> "INSERT OR ABORT"
                3 -> "INSERT OR FAIL"
                1 -> "INSERT OR ROLLBACK"
                else -> "INSERT"
            }
            val keys = values.map.keys.toList()
            // With no values the row must still name a column, e.g. table t with a null hack gives
            // INSERT INTO t(rowid) VALUES(NULL).
            val sql = if (keys.isEmpty()) {
                "$verb INTO $table(${nullColumnHack ?: "rowid"}) VALUES(NULL)"
            } else {
                "$verb INTO $table(${keys.joinToString(",")}) VALUES(${keys.joinToString(",") { "?" }})"
            }
            conn.prepare(sql).use { st ->
                bind(st, values.map.values.toTypedArray())
                st.step()
            }
            // changes() is 0 when no row was written, e.g. INSERT OR IGNORE skipping a duplicate,
            // and that case returns -1.
            if (one("SELECT changes()") == 0L) -1L else one("SELECT last_insert_rowid()")
        }

    override fun insert(table: String, nullColumnHack: String?, values: SqlValues): Long =
        try {
            insertWithOnConflict(table, nullColumnHack, values, 0)
        } catch (e: SqlException) {
            -1L
        }

    override fun update(table: String, values: SqlValues, where: String?, whereArgs: Array<String>?): Int = run {
        val keys = values.map.keys.toList()
        val set = keys.joinToString(",") { "$it=?" }
        val sql = "UPDATE $table SET $set" + if (where.isNullOrEmpty()) "" else " WHERE $where"
        conn.prepare(sql).use { st ->
            val all = values.map.values.toList() + (whereArgs?.toList() ?: emptyList())
            bind(st, all.toTypedArray())
            st.step()
        }
        one("SELECT changes()").toInt()
    }

    override fun delete(table: String, where: String?, whereArgs: Array<String>?): Int = run {
        val sql = "DELETE FROM $table" + if (where.isNullOrEmpty()) "" else " WHERE $where"
        conn.prepare(sql).use { st ->
            bind(st, whereArgs)
            st.step()
        }
        one("SELECT changes()").toInt()
    }

    override fun beginTransaction() {
        lock.lock() // held for the whole (possibly nested) transaction
        try {
            if (depth == 0) {
                // IMMEDIATE takes SQLite's write lock at the start rather than at the first write.
                execSQL("BEGIN IMMEDIATE")
                allGood = true
            }
            depth++
            thisGood.add(false)
        } catch (e: Exception) {
            lock.unlock()
            throw e
        }
    }

    override fun setTransactionSuccessful() {
        if (thisGood.isNotEmpty()) thisGood[thisGood.lastIndex] = true
    }

    override fun endTransaction() {
        try {
            if (depth == 0) return
            // Example: an inner level marked successful pops true and an unmarked outer level pops
            // false, so allGood turns false and the outermost end rolls back both.
            if (!thisGood.removeAt(thisGood.lastIndex)) allGood = false
            depth--
            if (depth == 0) execSQL(if (allGood) "COMMIT" else "ROLLBACK")
        } finally {
            lock.unlock()
        }
    }

    override fun getVersion(): Int = run { one("PRAGMA user_version").toInt() }

    override fun setVersion(v: Int) {
        execSQL("PRAGMA user_version = $v")
    }

    /**
     * The open flag makes repeated close calls close the connection only once.
     */
    override fun close() = lock.withLock {
        if (open) {
            open = false
            conn.close()
        }
    }
}
