package com.tortabex.app.platform

/** Plain-English relative time; older than two days falls back to the formatted date. */
fun simpleRelativeTime(at: Long, now: Long): String {
    // Counts whole minutes, truncated: 119 seconds is 1 minute. Future times go negative and show
    // "Just now".
    val min = (now - at) / 60_000
    return when {
        min < 1 -> "Just now"
        min < 60 -> if (min == 1L) "1 minute ago" else "$min minutes ago"
        min < 1_440 -> (min / 60).let { if (it == 1L) "1 hour ago" else "$it hours ago" }
        min < 2_880 -> "Yesterday"
        else -> formatDate(at)
    }
}
