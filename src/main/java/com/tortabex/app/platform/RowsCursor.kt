/*
 * Serves an in-memory result, one value array per row, through a position that starts before the
 * first row. Each getter converts the current row's cell by its runtime type, so any cell can be
 * read through any getter.
 */
package com.tortabex.app.platform

import kotlin.text.toDoubleOrNull
import kotlin.text.toLongOrNull

/**
 * A cursor that is fully materialized into memory at creation time.
 */
internal class RowsCursor(
    private val names: List<String>,
    private val rows: List<Array<Any?>>,
) : SqlCursor {
    /**
     * -1 means before the first row, so moveToNext must run before any getter reads a cell.
     */
    private var pos = -1

    override val count get() = rows.size
    override val columnCount get() = names.size

    override fun moveToNext(): Boolean {
        // Stops at rows.size, so calls past the end keep returning false and the position never
        // grows further.
        if (pos < rows.size) pos++
        return pos < rows.size
    }

    override fun moveToFirst(): Boolean {
        pos = 0
        return rows.isNotEmpty()
    }

    override fun getColumnName(i: Int) = names[i]

    private fun v(i: Int): Any? = rows[pos][i]

    override fun getType(i: Int): Int = when (val x = v(i)) {
        null -> SqlCursor.FIELD_TYPE_NULL
        is Long -> SqlCursor.FIELD_TYPE_INTEGER
        is Double -> SqlCursor.FIELD_TYPE_FLOAT
        is ByteArray -> SqlCursor.FIELD_TYPE_BLOB
        else -> SqlCursor.FIELD_TYPE_STRING
    }

    override fun isNull(i: Int) = v(i) == null

    override fun getInt(i: Int): Int = getLong(i).toInt()

    /**
     * Text is trimmed and tried as a whole number, then as a real truncated toward zero: " 3.7 "
     * gives 3, and unparseable text gives 0.
     */
    override fun getLong(i: Int): Long = when (val x = v(i)) {
        null -> 0L
        is Long -> x
        is Double -> x.toLong()
        is String -> x.trim().toLongOrNull() ?: x.trim().toDoubleOrNull()?.toLong() ?: 0L
        else -> 0L
    }

    override fun getFloat(i: Int): Float = getDouble(i).toFloat()

    override fun getDouble(i: Int): Double = when (val x = v(i)) {
        null -> 0.0
        is Double -> x
        is Long -> x.toDouble()
        is String -> x.trim().toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /**
     * Blobs decode as UTF-8 and reals go through sqliteText, while other values use toString, so a
     * Long 5 reads as "5".
     */
    override fun getString(i: Int): String? = when (val x = v(i)) {
        null -> null
        is ByteArray -> x.decodeToString()
        is Double -> sqliteText(x)
        else -> x.toString()
    }

    override fun getBlob(i: Int): ByteArray? = when (val x = v(i)) {
        null -> null
        is ByteArray -> x
        else -> x.toString().encodeToByteArray()
    }

    override fun close() = Unit

    /** Text form of a REAL column value. */
    private fun sqliteText(d: Double): String = d.toString()
}
