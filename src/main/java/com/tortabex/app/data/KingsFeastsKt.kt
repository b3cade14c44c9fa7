@file:JvmName("KingsFeastsKt")

package com.tortabex.app.data

import com.tortabex.app.model.VerseId

// Reference marker inside data cells: [[fromVerseId-toVerseId|label]].
private val LINK = Regex("""\[\[(\d+)-(\d+)\|([^\]]*)]]""")

/** Every reference in a data string, in reading order. */
fun readLinks(s: String): List<ReadLink> =
    LINK.findAll(s).map(::readLink).toList()

private fun readLink(m: MatchResult): ReadLink {
    // A digit run too long for Int throws here, which empties the table being parsed.
    val lo = m.groupValues[1].toInt()
    val hi = m.groupValues[2].toInt()
    // The end verse is not raised to 1, so it may stay 0.
    return ReadLink(
        label = m.groupValues[3],
        passage = Passage(
            book = VerseId.book(lo),
            chapter = VerseId.chapter(lo),
            // A start on verse 0 is shown as verse 1.
            verse = VerseId.verse(lo).coerceAtLeast(1),
            endChapter = VerseId.chapter(hi),
            endVerse = VerseId.verse(hi),
        ),
    )
}
