/*
 * Stand-in for the part of androidx.sqlite (not served by the registries here) that
 * platform/BundledSqlDb.kt and BundledSqlDriver.kt call. It hands the work on to
 * the SQLite JDBC driver (org.xerial:sqlite-jdbc).
 */
package androidx.sqlite

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/** One open database. */
class SQLiteConnection internal constructor(private val conn: Connection) : AutoCloseable {
    fun prepare(sql: String): SQLiteStatement = SQLiteStatement(conn.prepareStatement(sql))
    override fun close() = conn.close()
}

/** A prepared statement: binds are 1-based, columns 0-based. */
class SQLiteStatement internal constructor(private val ps: PreparedStatement) : AutoCloseable {
    private var rows: ResultSet? = null
    private var ran = false

    fun bindNull(index: Int) = ps.setNull(index, Types.NULL)
    fun bindText(index: Int, value: String) = ps.setString(index, value)
    fun bindLong(index: Int, value: Long) = ps.setLong(index, value)
    fun bindDouble(index: Int, value: Double) = ps.setDouble(index, value)
    fun bindBlob(index: Int, value: ByteArray) = ps.setBytes(index, value)

    /** Runs the statement on the first call; true while a row is there to read. */
    fun step(): Boolean {
        if (!ran) {
            ran = true
            if (ps.execute()) rows = ps.resultSet
        }
        return rows?.next() ?: false
    }

    val columnCount: Int get() = rows?.metaData?.columnCount ?: ps.metaData?.columnCount ?: 0

    fun getColumnName(index: Int): String = (rows?.metaData ?: ps.metaData).getColumnLabel(index + 1)

    /** The SQLite type of the current row's value: 1 integer, 2 float, 3 text, 4 blob, 5 null. */
    fun getColumnType(index: Int): Int = when (rows!!.getObject(index + 1)) {
        null -> 5
        is Int, is Long -> 1
        is Float, is Double -> 2
        is ByteArray -> 4
        else -> 3
    }

    fun getLong(index: Int): Long = rows!!.getLong(index + 1)
    fun getDouble(index: Int): Double = rows!!.getDouble(index + 1)
    fun getBlob(index: Int): ByteArray = rows!!.getBytes(index + 1)
    fun getText(index: Int): String = rows!!.getString(index + 1)

    override fun close() {
        rows?.close()
        ps.close()
    }
}
