/*
 * Declares the read interface for query results, where each getter takes a column index and
 * getType returns one of the FIELD_TYPE codes below; getShort is the only member with a default
 * body.
 */
package com.tortabex.app.platform

/**
 * A read-only cursor over a query's result set.
 */
interface SqlCursor : AutoCloseable {
    val count: Int
    val columnCount: Int
    fun moveToNext(): Boolean
    fun moveToFirst(): Boolean
    fun getColumnName(i: Int): String
    fun getType(i: Int): Int
    fun isNull(i: Int): Boolean
    fun getInt(i: Int): Int
    fun getLong(i: Int): Long
    /** Defaults to [getInt] narrowed to a `Short`. */
    fun getShort(i: Int): Short = getInt(i).toShort()
    fun getFloat(i: Int): Float
    fun getDouble(i: Int): Double
    fun getString(i: Int): String?
    fun getBlob(i: Int): ByteArray?

    companion object {
        // RowsCursor maps null, Long, Double and ByteArray cells to these codes, and any other
        // value to FIELD_TYPE_STRING.
        const val FIELD_TYPE_NULL = 0
        const val FIELD_TYPE_INTEGER = 1
        const val FIELD_TYPE_FLOAT = 2
        const val FIELD_TYPE_STRING = 3
        const val FIELD_TYPE_BLOB = 4
    }
}
