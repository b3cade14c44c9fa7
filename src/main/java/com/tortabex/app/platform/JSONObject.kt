/*
 * Holds a mutable string-keyed map of values, built empty or parsed from JSON object text, with
 * values converted through norm or fromElement. Getters come in two kinds that share the lookup:
 * get variants throw JSONException when a key is missing or holds the wrong kind, and opt variants
 * return a fallback. toElement turns the map back into a kotlinx JsonObject, and toString prints
 * that element. NULL is a JsonNull sentinel that marks an explicit JSON null, as distinct from an
 * absent key.
 */
package com.tortabex.app.platform

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Subset of com.tortabex.app.platform.JSONObject backed by kotlinx.serialization.
 * Putting a null value removes the key; keys keep insertion order.
 */
class JSONObject {
    /**
     * A key holding NULL is present, while a key put with a Kotlin null is removed entirely.
     */
    private val map: MutableMap<String, Any?>

    constructor() {
        map = mutableMapOf()
    }

    constructor(json: String) {
        val e = parse(json)
        if (e !is JsonObject) throw JSONException("Not a JSON object")
        // Parsed entries go into the map in the order the JsonObject yields them.
        map = e.entries.associate { (k, v) -> k to v.fromElement() }.toMutableMap()
    }

    fun put(key: String, value: Any?): JSONObject {
        // Putting a new value under an existing key replaces it but keeps the key's position in
        // the LinkedHashMap.
        if (value == null) map.remove(key) else map[key] = norm(value)
        return this
    }

    /**
     * This is true even when the stored value is the NULL sentinel.
     */
    fun has(key: String): Boolean = key in map
    /**
     * This is true both for an absent key and for a key holding NULL.
     */
    fun isNull(key: String): Boolean = map[key].let { it == null || it == NULL }
    fun remove(key: String): Any? = map.remove(key)
    /**
     * The iterator walks a copy of the keys, so put or remove during iteration does not disturb
     * it.
     */
    fun keys(): Iterator<String> = map.keys.toList().iterator()
    fun length(): Int = map.size

    fun opt(key: String): Any? = map[key]
    /**
     * Only an absent key throws, because a key holding NULL returns the sentinel itself.
     */
    fun get(key: String): Any = map[key] ?: throw JSONException("No value for $key")

    fun getString(key: String): String = str(get(key)) ?: throw JSONException("$key is not a string")
    fun getInt(key: String): Int = num(get(key))?.toInt() ?: throw JSONException("$key is not a number")
    fun getLong(key: String): Long = long_(get(key)) ?: throw JSONException("$key is not a number")
    fun getDouble(key: String): Double = num(get(key)) ?: throw JSONException("$key is not a number")
    fun getBoolean(key: String): Boolean = bool(get(key)) ?: throw JSONException("$key is not a boolean")
    fun getJSONObject(key: String): JSONObject =
        get(key) as? JSONObject ?: throw JSONException("$key is not an object")
    fun getJSONArray(key: String): JSONArray =
        get(key) as? JSONArray ?: throw JSONException("$key is not an array")

    fun optString(key: String, default: String = ""): String {
        val v = map[key]
        // An absent key and NULL both fall back to default rather than reaching str.
        return if (v == null || v == NULL) default else str(v) ?: default
    }
    fun optInt(key: String, fallback: Int = 0): Int = map[key]?.let { num(it)?.toInt() } ?: fallback
    fun optLong(key: String, fallback: Long = 0L): Long = map[key]?.let { long_(it) } ?: fallback
    /**
     * When the key is missing or num cannot read the value, the result defaults to NaN, so check
     * it with isNaN rather than ==.
     */
    fun optDouble(key: String, fallback: Double = Double.NaN): Double = map[key]?.let { num(it) } ?: fallback
    fun optBoolean(key: String, fallback: Boolean = false): Boolean = map[key]?.let { bool(it) } ?: fallback
    /**
     * This returns null when the value is NULL, an array or any other non-object value.
     */
    fun optJSONObject(key: String): JSONObject? = map[key] as? JSONObject
    fun optJSONArray(key: String): JSONArray? = map[key] as? JSONArray

    /**
     * Each value is converted by its own toElement, and key order is carried over.
     */
    fun toElement(): JsonElement = JsonObject(map.mapValues { it.value.toElement() })
    override fun toString(): String = toElement().toString()

    companion object {
        /** The JSON "null" sentinel, as com.tortabex.app.platform.JSONObject.NULL. */
        val NULL: Any = JsonNull
    }
}
