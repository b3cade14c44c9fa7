/*
 * Finds a chapter's glance card by parsing a localized tab-separated file into a map held in a
 * LangCache, keyed as book * 1000 + chapter (book 3, chapter 12 gives 3012).
 */
package com.tortabex.app.data

import com.tortabex.app.platform.AppContext

/** Chapter glance cards, keyed by book * 1000 + chapter. */
object Glance {
    private val cards: LangCache<Map<Int, ChapterGlance>> = LangCache()

    fun get(context: AppContext, book: Int, chapter: Int): ChapterGlance? =
        load(context)[book * 1000 + chapter]

    private fun load(context: AppContext): Map<Int, ChapterGlance> = cards.get {
        try {
            Localized.lines(context, "study/glance.tsv").mapNotNull(::parseLine).toMap()
        } catch (e: Throwable) {
            // One non-numeric field anywhere turns the whole load into an empty map, so lookups
            // find nothing.
            emptyMap()
        }
    }

    private fun parseLine(line: String): Pair<Int, ChapterGlance>? {
        val p = line.split('\t')
        // Rows with fewer than five fields are skipped, and any extra fields are ignored.
        if (p.size < 5) return null
        return (p[0].toInt() * 1000 + p[1].toInt()) to ChapterGlance(p[2].toInt(), p[3], p[4])
    }
}
