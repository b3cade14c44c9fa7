package com.tortabex.app.data

import androidx.compose.runtime.internal.StabilityInferred
import com.tortabex.app.platform.AppContext

/**
 * Which illustrations a chapter has, loaded once from study/illustrations.tsv
 * and grouped by chapter, each chapter's list sorted by verse.
 */
@StabilityInferred(parameters = 0)
object Illustrations {

    /**
     * The chapter's pictures, sorted by verse, with their captions and sources.
     * See illustrations.tsv.
     */
    fun inChapter(context: AppContext, book: Int, chapter: Int): List<Illustration> =
        load(context)[book * 1000 + chapter] ?: emptyList()

    /**
     * The pictures shown to the reader; none while the pictures pack is not installed.
     */
    fun shown(context: AppContext, book: Int, chapter: Int): List<Illustration> =
        if (Packs.has(context, "pictures")) inChapter(context, book, chapter)
        else emptyList()

    /** The picture with the file name [file], or null when there is none or the pictures pack is not installed. */
    fun byFile(context: AppContext, file: String): Illustration? =
        if (!Packs.has(context, "pictures")) null else files.get {
            // If two illustrations share a file name, the one later in load order wins.
            load(context).values.flatten().associateBy { it.file }
        }[file]

    private val files = LangCache<Map<String, Illustration>>()

    private val all = LangCache<Map<Int, List<Illustration>>>()

    /**
     * Key is book * 1000 + chapter, so book 2 chapter 15 becomes 2015; chapters must stay below
     * 1000. Any read or parse failure yields an empty map instead of throwing.
     */
    private fun load(context: AppContext): Map<Int, List<Illustration>> = all.get {
        try {
            Localized.lines(context, "study/illustrations.tsv")
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull(::parse)
                .toList()
                .groupBy { it.book * 1000 + it.chapter }
                .mapValues { (_, v) -> v.sortedBy { it.verse } }
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    /** At least 12 tab-separated fields, with an optional 13th holding the labels. */
    internal fun parse(line: String): Illustration? {
        val p = line.split('\t')
        // Fields past the 13th are ignored.
        if (p.size < 12) return null
        // A non-numeric value in any numeric column drops the whole line rather than failing the
        // load.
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
                // The 13th column, if any, holds the labels, each "x,y=name", separated by "; ".
                // Without it there are no labels.
                labels = (p.getOrNull(12) ?: "")
                    .split("; ")
                    .mapNotNull(::label),
            )
        }.getOrNull()
    }

    /** Parses one `x,y=name` label. */
    private fun label(text: String): PictureLabel? {
        // Limit 2 keeps any '=' inside the name, so "1.5,2=a=b" gives the name "a=b".
        val eq = text.split('=', limit = 2)
        if (eq.size != 2) return null
        // Both coordinates must parse as floats or the label is dropped. An empty 13th column
        // gives one empty piece that fails here, so labels ends up empty.
        val c = eq[0].split(',').mapNotNull { it.toFloatOrNull() }
        // Unparseable numbers are dropped, so the count check rejects both bad and extra
        // coordinates.
        if (c.size != 2) return null
        return PictureLabel(c[0], c[1], eq[1])
    }
}
