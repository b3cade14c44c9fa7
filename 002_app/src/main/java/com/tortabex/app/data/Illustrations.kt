package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence

/**
 * Which illustrations a chapter has, loaded once from study/illustrations.tsv
 * and grouped by chapter, each chapter's list sorted by verse.
 */
object Illustrations {
    private val lock = Any()

    @Volatile private var all: Map<Int, List<Illustration>>? = null

    /**
     * Key is book * 1000 + chapter, so book 2, chapter 14 is 2014.
     */
    fun inChapter(context: AppContext, book: Int, chapter: Int): List<Illustration> =
        all(context)[book * 1000 + chapter].orEmpty()

    private fun all(context: AppContext): Map<Int, List<Illustration>> =
        all ?: synchronized(lock) { all ?: load(context).also { all = it } }

    /**
     * Any read failure yields an empty map, which is stored too, so it is never retried.
     */
    private fun load(context: AppContext): Map<Int, List<Illustration>> = runCatching {
        context.assets
            .lineSequence("study/illustrations.tsv")
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { parse(it) }
            .toList()
            .groupBy { it.book * 1000 + it.chapter }
            .mapValues { (_, list) -> list.sortedBy { it.verse } }
    }.getOrDefault(emptyMap())

    /** At least 12 tab-separated fields, with an optional 13th holding the labels. */
    internal fun parse(line: String): Illustration? {
        val p = line.split('\t')
        // Fields past the 13th are ignored.
        if (p.size < 12) return null
        // A non-numeric field drops only this line, not the whole file.
        return runCatching {
            Illustration(
                book = p[0].toInt(),
                chapter = p[1].toInt(),
                verse = p[2].toInt(),
                endChapter = p[3].toInt(),
                endVerse = p[4].toInt(),
                kind = p[5],
                file = p[6],
                caption = p[7],
                look = p[8],
                lookChapter = p[9].toInt(),
                lookVerse = p[10].toInt(),
                height = p[11].toInt(),
                labels = p.getOrNull(12).orEmpty()
                    .split("; ").mapNotNull { label(it) },
            )
        }.getOrNull()
    }

    /** Parses one `x,y=name` label. */
    private fun label(text: String): PictureLabel? {
        // Limit 2 keeps any '=' inside the name.
        val (place, name) = text.split('=', limit = 2).takeIf { it.size == 2 } ?: return null
        // Unparseable numbers are dropped, so the count check rejects both bad and extra
        // coordinates.
        val coords = place.split(',').mapNotNull { it.toFloatOrNull() }
        if (coords.size != 2) return null
        return PictureLabel(coords[0], coords[1], name)
    }
}
