package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence

/** Bible atlas data, loaded lazily from assets/study/maps.tsv. */
object BibleMaps {

    private val lock = Any()

    @Volatile
    private var cache: List<BibleMap>? = null

    fun all(context: AppContext): List<BibleMap> {
        // Lock-free fast path; the volatile cache makes a list published under the lock visible
        // here.
        cache?.let { return it }
        synchronized(lock) {
            cache?.let { return it }
            // Any exception while reading or parsing (missing asset, short row, bad number) yields
            // an empty atlas, and that empty result is cached and never retried.
            val parsed = runCatching { parse(context.assets.lineSequence("study/maps.tsv").toList()) }
                .getOrDefault(emptyList())
            cache = parsed
            return parsed
        }
    }

    fun byId(context: AppContext, id: String): BibleMap? = all(context).firstOrNull { it.id == id }

    fun forChapter(context: AppContext, book: Int, chapter: Int): List<BibleMap> =
        all(context).filter { it.covers(book, chapter) }

    fun parse(lines: List<String>): List<BibleMap> {
        val maps = mutableListOf<BibleMap>()
        // Region, place and route rows that come before any map row are dropped, because current
        // is still null.
        var current: BibleMap? = null
        for (line in lines) {
            if (line.isBlank() || line.startsWith("#")) continue
            val f = line.split('\t')
            // Unknown record types are ignored.
            when (f[0]) {
                "map" -> {
                    // A map is only added when the next map row starts or, below, at end of input.
                    current?.let { maps.add(it) }
                    val v = f[4].split(',').map { it.toFloat() }
                    current = BibleMap(
                        f[1],
                        f[2],
                        f[3],
                        v[0],
                        v[1],
                        v[2],
                        v[3],
                        // A span with any non-numeric end is skipped entirely
                        f[5].split(',').mapNotNull { span ->
                            val parts = span.split('-').map { it.toLongOrNull() ?: return@mapNotNull null }
                            // A single value such as "5" gives 5..5; "3-7" gives 3..7.
                            parts[0]..parts.last()
                        },
                        emptyList(),
                        emptyList(),
                        emptyList(),
                    )
                }
                "region" -> current = current?.copy(
                    regions = current.regions + MapLine(
                        f[1],
                        f[2],
                        f[3].split("; ").map { p ->
                            val ll = p.split(',').map { it.toFloat() }
                            // Region outline points carry no name.
                            MapPlace("", ll[0], ll[1])
                        },
                    ),
                )
                "place" -> current = current?.copy(
                    places = current.places + MapPlace(
                        f[1],
                        f[2].toFloat(),
                        f[3].toFloat(),
                    ),
                )
                "route" -> current = current?.copy(
                    routes = current.routes + MapLine(
                        f[1],
                        f[2],
                        f[3].split("; ").map { p ->
                            val pt = p.split(',')
                            // The name may itself contain commas; the last two fields are the coordinates
                            MapPlace(
                                pt.dropLast(2).joinToString(","),
                                pt[pt.size - 2].toFloat(),
                                pt.last().toFloat(),
                            )
                        },
                    ),
                )
            }
        }
        current?.let { maps.add(it) }
        return maps
    }
}
