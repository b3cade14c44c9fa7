package com.tortabex.app.data

import com.tortabex.app.model.BookInfo

/** A Bible reference in a text: its characters ([start] up to, not including, [end]) and the passage it names. */
data class RefLink(val start: Int, val end: Int, val passage: Passage)

/** Finds Bible references such as "John 3:16", "Ps. 119:130", "Rom 8:1-4" or "约翰福音 3:16" in running text. */
object RefLinks {
    // A book word (perhaps with a leading 1-3 and a trailing dot, or "X of Y"), a chapter, an
    // optional verse, and an optional end: "-verse" or "-chapter:verse". The book word starts with
    // a capital or an uncased letter, and not inside a word of cased letters or digits.
    private val CANDIDATE = Regex(
        """(?<![\p{Lu}\p{Ll}\d])((?:[1-3]\s?)?[\p{Lu}\p{Lo}]\p{L}*\.?(?:\s(?:of|de)\s\p{Lu}\p{L}*)?)\s?(\d+)""" +
            """(?:\s?[:.：]\s?(\d+))?(?:\s?[-–]\s?(\d+)(?:[:.：](\d+))?)?"""
    )

    fun find(text: String, books: List<BookInfo>): List<RefLink> {
        val out = ArrayList<RefLink>()
        var from = 0
        while (true) {
            val m = CANDIDATE.find(text, from) ?: break
            val link = link(m, books)
            if (link != null) out += link
            // A candidate that names no book is tried again one letter on, so "In 1 Kings 3:5"
            // still finds "1 Kings 3:5".
            from = if (link != null) m.range.last + 1 else m.range.first + 1
        }
        return out
    }

    private fun link(m: MatchResult, books: List<BookInfo>): RefLink? {
        val g = m.groups
        val verse = g[3]?.value
        val ref = RefParser.parse(g[1]!!.value + " " + g[2]!!.value + (verse?.let { ":$it" } ?: ""), books) ?: return null
        val to = g[4]?.value?.toIntOrNull()
        val toVerse = g[5]?.value?.toIntOrNull()
        // "3:16-18" ends at a verse of the same chapter, "1:1-2:3" at a verse of another one and
        // "23-24" at the end of a chapter; a reference without a verse covers the whole chapter.
        val passage = when {
            to == null -> Passage(ref.book, ref.chapter, ref.verse ?: 1, ref.chapter, ref.verse ?: WHOLE)
            toVerse != null -> Passage(ref.book, ref.chapter, ref.verse ?: 1, to, toVerse)
            ref.verse != null -> Passage(ref.book, ref.chapter, ref.verse, ref.chapter, to)
            else -> Passage(ref.book, ref.chapter, 1, to, WHOLE)
        }
        return RefLink(m.range.first, m.range.last + 1, passage)
    }

    /** The end verse that stands for "to the end of the chapter". */
    private const val WHOLE = 999
}
