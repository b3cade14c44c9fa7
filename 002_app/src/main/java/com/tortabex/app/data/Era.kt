package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence

/** A point or range on the world-history spine. */
class Era(
    val kind: String,             // "empire" eras get packed into lanes
    val name: String,
    val from: Int,                // astronomical year: <= 0 = BC (0 = 1 BC), positive = AD
    val to: Int,
    val ranges: String,           // "start-end,start-end" chapter ranges
    val note: String,             // biblical episode syncing with it
    val today: String = "",       // what's going on today
    val about: String = "",       // real-world history summary
    val sources: String = "",
) {
    /** Render the years using the astronomical BC convention (2 BC = -1; we draw it "2 BC"). */
    val years: String get() = when {
        from == to -> Genealogy.yearLabel(from)
        // Astronomical years become BC labels via 1 - year, e.g. from -585 to -538 renders
        // "586–539 BC".
        to <= 0 -> "${1 - from}–${1 - to} BC"
        from > 0 -> "AD $from–$to"
        else -> "${1 - from} BC – AD $to"
    }
    /** Chapter passages linked to this era. */
    val passages: List<Pair<Int, Int>> get() =
        ranges.split(',').mapNotNull { r ->
            val parts = r.split('-').mapNotNull { it.toIntOrNull() }
            // Pieces without exactly two integers, like "5" or "a-3", are dropped.
            if (parts.size == 2) parts[0] to parts[1] else null
        }
    var lane: Int = 0   // packed row for overlapping empires
        internal set

    companion object {
        private val lock = Any()
        @Volatile private var loaded: List<Era>? = null
        fun all(context: AppContext): List<Era> {
            // Fast path skips the lock once loaded; the lock only guards the first parse.
            loaded?.let { return it }
            return synchronized(lock) {
                loaded ?: run {
                    val list = runCatching {
                        lineSequence(context.assets, "study/eras.tsv")
                            .mapNotNull { line ->
                                if (line.startsWith("#")) return@mapNotNull null
                                val f = line.split('\t')
                                // Rows with fewer than six fields or non-numeric years are skipped
                                // rather than failing the load.
                                if (f.size < 6) return@mapNotNull null
                                val from = f[2].toIntOrNull() ?: return@mapNotNull null
                                val to = f[3].toIntOrNull() ?: return@mapNotNull null
                                Era(f[0], f[1], from, to, f[4], f[5],
                                    f.getOrElse(6) { "" }, f.getOrElse(7) { "" }, f.getOrElse(8) { "" })
                            }.toList()
                    }.getOrElse { emptyList() }
                    // pack empires into non-overlapping lanes
                    val ends = ArrayList<Int>()
                    for (e in list.filter { it.kind == "empire" }.sortedBy { it.from }) {
                        // A lane is reused only if its last empire ended strictly before this one
                        // starts, so two empires sharing a boundary year get separate lanes.
                        val free = ends.indexOfFirst { it < e.from }
                        if (free >= 0) { e.lane = free; ends[free] = e.to } else { e.lane = ends.size; ends.add(e.to) }
                    }
                    // A failed asset read is cached as an empty list too, so it is never retried.
                    loaded = list; list
                }
            }
        }
    }
}
