package com.tortabex.app.data

import kotlin.ranges.LongRange

/** A study map keyed by the Bible passages it illustrates. */
data class BibleMap(
    val id: String,
    val title: String,
    val note: String,
    /** Frame bounds. */
    val south: Float,
    val west: Float,
    val north: Float,
    val east: Float,
    /** The passages this map covers, as (bookOrder*1_000_000 + chapter*1_000) LongRanges. */
    val passages: List<LongRange>,
    val routes: List<MapLine>,
    val regions: List<MapLine>,
    val places: List<MapPlace>,
    val inText: List<com.tortabex.app.data.InTextMap> = emptyList(),
) {
    /**
     * A chapter spans keys start..start+999 (book 1, chapter 2 gives 1_002_000..1_002_999), and
     * any passage range overlapping that span counts.
     */
    fun covers(book: Int, chapter: Int): Boolean {
        // Long literals keep book * 1_000_000 from overflowing Int.
        val start = book * 1_000_000L + chapter * 1_000L
        val end = start + 999
        // Ranges overlap when each starts no later than the other ends.
        return passages.any { it.first <= end && it.last >= start }
    }
}
