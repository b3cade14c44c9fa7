package com.tortabex.app.platform

import kotlin.random.Random
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun randomHex(n: Int): String {
    val hexChars = "0123456789abcdef"
    // Produces n characters, each drawn from 0-9 and a-f.
    return buildString { repeat(n) { append(hexChars[Random.nextInt(16)]) } }
}

/** Re-key a map in ascending key order (LinkedHashMap preserves insertion order). */
fun <K : Comparable<K>, V> Map<K, V>.sortedByKey(): Map<K, V> =
    entries.sortedBy { it.key }.associate { it.key to it.value }

/**
 * Uses the system's current zone, so the value changes at local midnight.
 */
fun today(): String = Clock.System.now()
    .toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()     // YYYY-MM-DD

/** Local wall-clock stamp "YYYY-MM-DD-HHMMSS" from epoch millis. */
fun stamp(millis: Long): String {
    val t = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault())
    // Zero-pads to two digits, so 7 becomes "07". The year is not padded.
    fun two(n: Int) = n.toString().padStart(2, '0')
    return "${t.year}-${two(t.monthNumber)}-${two(t.dayOfMonth)}-" +
        "${two(t.hour)}${two(t.minute)}${two(t.second)}"
}
