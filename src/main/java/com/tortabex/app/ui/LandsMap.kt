package com.tortabex.app.ui

import com.tortabex.app.platform.AppContext
import okio.Buffer

/**
 * Land, lake and river polylines for the map, as interleaved float coordinates
 * read from the bundled `map/lands.bin` asset.
 */
class LandsMap(
    val land: List<FloatArray>,
    val lakes: List<FloatArray>,
    val rivers: List<FloatArray>,
) {
    companion object {
        /**
         * Volatile so the unlocked first read sees a map published by another thread.
         */
        @Volatile
        private var cached: LandsMap? = null
        private val lock = Any()

        /** Decodes once and caches. Thread-safe. */
        fun load(context: AppContext): LandsMap = cached ?: synchronized(lock) {
            // Checked again under the lock so two racing callers decode only once.
            cached ?: run {
                val bytes = context.assets.open("map/lands.bin").use { stream ->
                    val buf = Buffer()
                    buf.writeAll(stream)
                    buf
                }
                // Decode all sections atomically under the lock BEFORE publishing, so a
                // second caller can't see a half-initialised cache.
                val loaded = LandsMap(bytes.readSection(), bytes.readSection(), bytes.readSection())
                cached = loaded
                loaded
            }
        }

        /**
         * Reads one count-prefixed section: an int count, then per polyline an int
         * point-count plus that many interleaved coordinate pairs as floats (all little-endian).
         */
        private fun Buffer.readSection(): List<FloatArray> {
            // A truncated file makes readIntLe throw, leaving the cache null so the next load
            // retries.
            val n = readIntLe()
            return List(n) {
                val points = readIntLe() // vertices in this polyline (interleaved floats = 2 × this)
                // Three points read six floats.
                FloatArray(points * 2) { Float.fromBits(readIntLe()) }
            }
        }
    }
}
