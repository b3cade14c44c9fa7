package com.tortabex.app.platform

/**
 * Column values for an [SqlDb.insert] or [SqlDb.update], mirroring
 * `android.content.ContentValues`.
 *
 * A plain `LinkedHashMap` under the hood, so insertion order is stable.
 * Integers and booleans are stored as `Long`, floats as `Double`.
 * Callers that need a SQL NULL use [putNull].
 */
class SqlValues {
    /**
     * Public and mutable, so writes made directly skip the Long/Double normalisation done by put.
     */
    val map = LinkedHashMap<String, Any?>()

    fun put(key: String, value: String?) { map[key] = value }

    /**
     * A null argument still stores the key, which counts in size as with putNull.
     */
    fun put(key: String, value: Int?) { map[key] = value?.toLong() }

    fun put(key: String, value: Long?) { map[key] = value }

    fun put(key: String, value: Float?) { map[key] = value?.toDouble() }

    fun put(key: String, value: Double?) { map[key] = value }

    /**
     * true stores 1L and false stores 0L.
     */
    fun put(key: String, value: Boolean?) { map[key] = value?.let { if (it) 1L else 0L } }

    fun put(key: String, value: ByteArray?) { map[key] = value }

    fun putNull(key: String) { map[key] = null }

    fun getAsString(key: String): String? = (map[key])?.toString()

    val size: Int get() = map.size
}
