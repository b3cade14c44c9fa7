/*
 * Converts between kotlinx.serialization JSON trees and the JSONObject/JSONArray value model, and
 * reads loosely typed values. parse reads text leniently, fromElement turns a tree into
 * JSONObject, JSONArray and plain values, norm coerces arbitrary values into those same kinds, and
 * toElement turns them back into a tree.
 */
package com.tortabex.app.platform

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs
import kotlin.math.floor

private val lenient = Json { isLenient = true }
/**
 * Any parser failure is rethrown as JSONException carrying the parser's message, or "Bad JSON"
 * when it has none.
 */
fun parse(json: String): JsonElement =
    try { lenient.parseToJsonElement(json) } catch (e: Exception) { throw JSONException(e.message ?: "Bad JSON") }

fun JsonElement.fromElement(): Any? = when (this) {
    is JsonNull -> JSONObject.NULL
    is JsonObject -> JSONObject().also { obj -> forEach { (k, v) -> obj.put(k, v.fromElement()) } }
    is JsonArray -> JSONArray().also { arr -> forEach { arr.put(it.fromElement()) } }
    is JsonPrimitive -> when {
        // Quoted values stay text even when they look numeric, so "12" in quotes remains a String.
        isString -> content
        booleanOrNull != null -> booleanOrNull!!
        // Whole numbers that fit in Long become Long, values such as 1.5 become Double, and
        // anything else keeps its raw content.
        longOrNull != null -> longOrNull!!
        else -> doubleOrNull ?: content
    }
}

/**
 * Widens Int, Short and Byte to Long and Float to Double, wraps collections in JSONArray, and
 * turns any other type into its toString.
 */
fun norm(v: Any?): Any? = when (v) {
    null -> null
    is Int -> v.toLong(); is Short -> v.toLong(); is Byte -> v.toLong(); is Float -> v.toDouble()
    is Long, is Double, is Boolean, is String, is JSONObject, is JSONArray -> v
    // Matched by equality against the NULL sentinel, after the type checks above.
    JSONObject.NULL -> v
    is Collection<*> -> JSONArray(v)
    else -> v.toString()
}

fun Any?.toElement(): JsonElement = when (this) {
    null, JSONObject.NULL -> JsonNull
    is JSONObject -> this.toElement()
    is JSONArray -> this.toElement()
    is Boolean -> JsonPrimitive(this)
    is Long -> JsonPrimitive(this)
    is Double -> if (abs(this) <= Double.MAX_VALUE && this == floor(this) && abs(this) < 1e15) {
        JsonPrimitive(this.toLong())
    } else JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    else -> JsonPrimitive(this.toString())
}

/**
 * The NULL sentinel renders as "null", and numbers and booleans render by toString, so 3.0 gives
 * "3.0"; other types give null.
 */
fun str(v: Any?): String? = when (v) {
    JSONObject.NULL -> "null"
    is String -> v
    is Long, is Double, is Boolean -> v.toString()
    else -> null
}

fun num(x: Any?): Double? = when (x) {
    is Long -> x.toDouble(); is Double -> x; is String -> x.toDoubleOrNull(); else -> null
}
/**
 * Doubles truncate toward zero, and a string such as "12.7" falls back through Double to 12.
 */
fun long_(x: Any?): Long? = when (x) {
    is Long -> x; is Double -> x.toLong(); is String -> x.toLongOrNull() ?: x.toDoubleOrNull()?.toLong(); else -> null
}
fun bool(x: Any?): Boolean? = when (x) {
    is Boolean -> x
    // Accepts "true"/"false" in any letter case.
    is String -> when (x.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
    else -> null
}
