package com.tortabex.app.data

/** A map with its bounds, the passages it illustrates and what is drawn on it. */
data class BibleMap(
    val id: String,
    val title: String,
    val note: String,
    val south: Float,
    val west: Float,
    val north: Float,
    val east: Float,
    /** Passages the map illustrates (book*1_000_000 + chapter*1_000). */
    val passages: List<LongRange>,
    val routes: List<MapLine>,
    val regions: List<MapLine>,
    val places: List<MapPlace>,
) {
    /** True if any illustrated passage overlaps the given [book] and [chapter]. */
    fun covers(book: Int, chapter: Int): Boolean {
        val start = book.toLong() * 1_000_000L + chapter * 1_000L
        // Book 3, chapter 5 spans 3_005_000 to 3_005_999, every key within that chapter.
        val end = start + 999
        // Ranges overlap when each starts no later than the other ends.
        return passages.any { it.first <= end && it.last >= start }
    }
}
