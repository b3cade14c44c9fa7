package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence

/**
 * Outlines of places, read once from study/placeshapes.tsv and cached.  If the file is missing
 * or cannot be read the map is empty, so every lookup may return null.
 *
 * Format: one place per line as uid<TAB>L or other<TAB>rings, where `L` marks a closed outline;
 * rings are separated by `|`, and each ring holds coordinates separated by spaces or commas.
 * Blank lines and lines starting with `#` are skipped, as are rings with fewer than four values.
 */
object PlaceShapes {
    private val lock = Any()

    @Volatile private var all: Map<String, PlaceShape>? = null

    /**
     * The map is volatile and built under the lock, so it is loaded at most once. A failed load
     * also caches the empty map and is never retried.
     */
    fun of(context: AppContext, uid: String): PlaceShape? =
        (all ?: synchronized(lock) { all ?: load(context).also { all = it } })[uid]

    /**
     * A single unparsable coordinate throws, and the catch then empties the whole map, not just
     * that line.
     */
    private fun load(context: AppContext): Map<String, PlaceShape> = try {
        context.assets.lineSequence("study/placeshapes.tsv").filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { line ->
                val f = line.split('\t')
                // Lines with fewer than three fields are dropped. With duplicate uids, toMap keeps
                // the last.
                if (f.size < 3) null else f[0] to PlaceShape(
                    f[1] == "L",
                    f[2].split('|').map { ring ->
                        val c = ring.split(' ').flatMap { it.split(',') }.map { it.toFloat() }.toFloatArray()
                        c
                    }.filter { it.size >= 4 },
                )
            }.toMap()
    } catch (_: Throwable) { emptyMap() }
}
