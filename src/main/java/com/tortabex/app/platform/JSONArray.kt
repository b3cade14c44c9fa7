/*
 * Holds an ordered, mutable list of values built empty, parsed from JSON text, or copied from a
 * collection. Incoming values pass through norm or fromElement. The get accessors throw
 * JSONException on a missing index or wrong kind, while the opt accessors return a fallback.
 * toElement turns the list back into a kotlinx JsonArray for output.
 */
package com.tortabex.app.platform

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** Subset of com.tortabex.app.platform.JSONArray. */
class JSONArray {
    /**
     * put stores a Kotlin null as JSONObject.NULL, so a null still adds to length.
     */
    private val list: MutableList<Any?>

    constructor() {
        list = mutableListOf()
    }

    constructor(json: String) {
        val e = parse(json)
        // Text that parses to an object or a primitive is rejected rather than wrapped.
        if (e !is JsonArray) throw JSONException("Not a JSON array")
        list = e.map { it.fromElement() }.toMutableList()
    }

    constructor(items: Collection<*>) {
        list = items.map { norm(it) }.toMutableList()
    }

    fun put(value: Any?): JSONArray {
        list.add(norm(value) ?: JSONObject.NULL)
        return this
    }

    fun length(): Int = list.size
    fun opt(i: Int): Any? = list.getOrNull(i)
    /**
     * An out-of-range index also counts as null, so isNull(5) on a two-element array is true.
     */
    fun isNull(i: Int): Boolean = list.getOrNull(i).let { it == null || it == JSONObject.NULL }

    /**
     * Out-of-range indices return null instead of throwing, and a removal shifts later elements
     * down by one.
     */
    fun remove(i: Int): Any? = if (i in list.indices) list.removeAt(i) else null

    /**
     * The NULL sentinel is non-null, so it is returned here rather than throwing.
     */
    fun get(i: Int): Any = list.getOrNull(i) ?: throw JSONException("No value at $i")
    fun getString(i: Int): String = str(get(i)) ?: throw JSONException("$i is not a string")
    fun getInt(i: Int): Int = num(get(i))?.toInt() ?: throw JSONException("$i is not a number")
    fun getLong(i: Int): Long = long_(get(i)) ?: throw JSONException("$i is not a number")
    fun getDouble(i: Int): Double = num(get(i)) ?: throw JSONException("$i is not a number")
    fun getBoolean(i: Int): Boolean = bool(get(i)) ?: throw JSONException("$i is not a boolean")
    fun getJSONObject(i: Int): JSONObject =
        get(i) as? JSONObject ?: throw JSONException("$i is not an object")
    fun getJSONArray(i: Int): JSONArray =
        get(i) as? JSONArray ?: throw JSONException("$i is not an array")

    fun optString(i: Int, default: String = ""): String {
        val v = list.getOrNull(i)
        // A missing index and the NULL sentinel both yield default.
        return if (v == null || v == JSONObject.NULL) default else str(v) ?: default
    }
    /**
     * optInt(3, -1) on a two-element array returns -1, and a value num cannot read also gives
     * fallback.
     */
    fun optInt(i: Int, fallback: Int = 0): Int = list.getOrNull(i)?.let { num(it)?.toInt() } ?: fallback
    fun optLong(i: Int, fallback: Long = 0L): Long = list.getOrNull(i)?.let { long_(it) } ?: fallback
    fun optDouble(i: Int, fallback: Double = Double.NaN): Double =
        list.getOrNull(i)?.let { num(it) } ?: fallback
    fun optBoolean(i: Int, fallback: Boolean = false): Boolean = list.getOrNull(i)?.let { bool(it) } ?: fallback
    fun optJSONObject(i: Int): JSONObject? = list.getOrNull(i) as? JSONObject
    fun optJSONArray(i: Int): JSONArray? = list.getOrNull(i) as? JSONArray

    fun toElement(): JsonElement = JsonArray(list.map { it.toElement() })
    override fun toString(): String = toElement().toString()
}
