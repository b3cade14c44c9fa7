package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence
import com.tortabex.app.ui.tr

/**
 * A span of history on the timeline. Eras of [kind] "empire" are stacked
 * into lanes so that overlapping spans do not share one.
 */
class Era(
    val kind: String,
    val name: String,
    // astronomical year: <= 0 = BC (0 = 1 BC), positive = AD
    val from: Int,
    val to: Int,
    // "start-end,start-end" chapter ranges
    val ranges: String,
    // biblical episode syncing with it
    val note: String,
    /** What this corner of history is today. */
    val today: String = "",
    /** The detail text that goes with [today]. */
    val about: String = "",
    /** The sources behind the text. */
    val sources: String = "",
    /** The English name this row is keyed by, so every language shares it. */
    val key: String = name,
) {
    /** Assigned when the timeline is laid out — overlapping empires go on their own lane. */
    var lane = 0
        internal set

    /** The span in words a reader actually recognizes — BC years count down to 1. */
    val years: String get() = when {
        from == to -> Genealogy.yearLabel(from)
        // Year 0 stands for 1 BC, so -585 to -538 reads as 586–539 BC.
        to <= 0 -> tr("{0}–{1} BC", 1 - from, 1 - to)   // ancient years run backwards
        from > 0 -> tr("AD {0}–{1}", from, to)
        else -> tr("{0} BC – AD {1}", 1 - from, to)
    }

    /** The comma-separated "a-b" ranges as pairs; malformed entries are skipped. */
    val passages: List<Pair<Int, Int>> get() = ranges.split(',').mapNotNull {
        it.split('-').mapNotNull(String::toIntOrNull).let { p -> if (p.size == 2) p[0] to p[1] else null }
    }

    companion object {
        private val eras = LangCache<List<Era>>()

        fun all(context: AppContext): List<Era> = eras.get {
            // Any failure while reading gives an empty list, which is cached like a real one.
            runCatching {
                val english = context.assets.lineSequence("study/eras.tsv").toList()
                Localized.lines(context, "study/eras.tsv").toList().mapIndexedNotNull { index, it ->
                    if (it.startsWith("#")) return@mapIndexedNotNull null
                    val f = it.split('\t')
                    // Rows with fewer than six fields or non-numeric years are skipped
                    // rather than failing the load.
                    if (f.size < 6) return@mapIndexedNotNull null
                    Era(f[0], f[1], f[2].toIntOrNull() ?: return@mapIndexedNotNull null,
                        f[3].toIntOrNull() ?: return@mapIndexedNotNull null, f[4], f[5],
                        f.getOrElse(6) { "" }, f.getOrElse(7) { "" }, f.getOrElse(8) { "" },
                        english.getOrNull(index).orEmpty().split('\t').getOrElse(1) { f[1] })
                }
            }.getOrDefault(emptyList()).also { lanes(it) }
        }

        /**
         * Puts each empire, in order of its start, on the first lane whose last
         * era has ended before it begins, or on a new lane if none has.
         */
        private fun lanes(eras: List<Era>) {
            val ends = ArrayList<Int>()
            for (e in eras.filter { it.kind == "empire" }.sortedBy { it.from }) {
                val free = ends.indexOfFirst { it < e.from }
                // A lane is reused only when its last era ended strictly before this one starts.
                // After 1–10 on lane 0, an era of 10–20 opens lane 1, while 11–20 would take lane
                // 0.
                if (free >= 0) { e.lane = free; ends[free] = e.to } else { e.lane = ends.size; ends.add(e.to) }
            }
        }
    }
}
