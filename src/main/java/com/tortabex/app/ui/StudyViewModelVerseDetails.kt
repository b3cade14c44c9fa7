package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository
import com.tortabex.app.model.ChapterData
import com.tortabex.app.model.CrossRef
import com.tortabex.app.model.VerseId
import com.tortabex.app.model.VerseTarget

/** The verses [target] points to, the previews read in [version]. */
internal fun StudyViewModel.crossRefsOf(target: VerseTarget, version: String): List<CrossRef> =
    crossRefPreviews(bible.crossRefs(VerseId.of(target.book, target.chapter, target.verse)).also { fetchCrossRefChapters(version, it) }, text(version))

/**
 * [target] in every version on this device that has it, [base] first: each version's code, its
 * text, and its words that [base] does not have.
 */
internal fun StudyViewModel.compareVerse(target: VerseTarget, base: String): List<Triple<String, String, List<IntRange>>> =
    (listOf(base) + BibleRepository.ALL.map { it.code }.filter { it != base }).mapNotNull { code ->
        val verse = runCatching { text(code).chapter(target.book, target.chapter) }.getOrNull()
            ?.firstOrNull { it.verse == target.verse } ?: return@mapNotNull null
        val changed = if (code == base) emptyList()
        else verseDiffs(this, base, target.book, target.chapter, ChapterData(code, target.book, target.chapter, listOf(verse)))[target.verse]
        Triple(code, verse.text, changed.orEmpty())
    }

/** A reference's name: "John 3:16", "John 1:1–3" or "Genesis 3:17–4:2". */
internal fun StudyViewModel.refLabel(start: Int, end: Int): String {
    val b = VerseId.book(start)
    val c = VerseId.chapter(start)
    val head = "${bookLabel(b)} $c:${VerseId.verse(start)}"
    return when {
        end <= start -> head
        VerseId.chapter(end) != c -> "$head–${VerseId.chapter(end)}:${VerseId.verse(end)}"
        else -> "$head–${VerseId.verse(end)}"
    }
}
