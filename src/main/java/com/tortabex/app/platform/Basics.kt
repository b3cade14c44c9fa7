package com.tortabex.app.platform

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.random.Random

/**
 * Each character is one of 16 lowercase hex digits, so n characters carry 4n random bits; n = 8
 * gives 32.
 */
fun randomHex(n: Int): String {
    val chars = "0123456789abcdef"
    return buildString(n) { repeat(n) { append(chars[Random.nextInt(16)]) } }
}
/** Re-key a map in ascending key order (LinkedHashMap preserves insertion order). */
fun <K : Comparable<K>, V> Map<K, V>.sortedByKey(): Map<K, V> =
    entries.sortedBy { it.key }.associate { it.key to it.value }
/**
 * Uses the system's current zone, so the value changes at local midnight.
 */
fun today(): String = Clock.System.now()
    .toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

// Self-contained, sortable timestamp ("YYYY-MM-DD-HHMMSS") built without
// depending on platform date formatters.
fun stamp(millis: Long): String {
    val t = Instant.fromEpochMilliseconds(millis)
        .toLocalDateTime(TimeZone.currentSystemDefault())
    fun two(n: Int) = n.toString().padStart(2, '0')
    // Zero-padding makes each field fixed-width, so string order matches time order for four-digit
    // years; 9:05:07 becomes "090507".
    return "${t.year}-${two(t.monthNumber)}-${two(t.dayOfMonth)}-${two(t.hour)}${two(t.minute)}${two(t.second)}"
}
// The Chinese tag a device reported → its script. An explicit script subtag
// wins; otherwise a Taiwan, Hong Kong or Macao region means Traditional, and
// anything else Simplified.
internal fun chineseTag(tag: String): String {
    // Underscores are normalized so Java-style "zh_TW" splits like "zh-TW", and matching ignores
    // case.
    val subtags = tag.replace('_', '-').split('-').map { it.lowercase() }
    return when {
        "hant" in subtags -> "zh-Hant"
        "hans" in subtags -> "zh-Hans"
        // Checked only after the script subtags, so "zh-Hans-HK" stays Simplified.
        subtags.any { it in setOf("tw", "hk", "mo") } -> "zh-Hant"
        else -> "zh-Hans"
    }
}

// The language's concrete voice tag: script-tagged Chinese maps to a region.
internal fun voiceTag(language: String): String = when (language) {
    "zh-Hans" -> "zh-CN"
    "zh-Hant" -> "zh-TW"
    else -> language
}
