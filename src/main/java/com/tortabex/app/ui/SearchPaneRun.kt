package com.tortabex.app.ui

import androidx.compose.runtime.MutableState
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.Occurrence
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.model.SearchHit
import com.tortabex.app.model.SearchScope
import com.tortabex.app.model.VerseId

/**
 * Runs one search for [SearchPane]: notes search, Strong's-number occurrence
 * search, or plain text search of version [v], limited by the current scope.
 */
internal suspend fun searchHits(
    notes: Boolean,
    currentBook: Int,
    q: String,
    vm: StudyViewModel,
    v: String,
    scopeState: MutableState<SearchScope>,
    strongWords: MutableState<Map<Int, List<IntRange>>>,
): List<SearchHit> {
    // Book range (1..66) covered by the selected scope.
    fun bounds(): Pair<Int, Int> = when (scopeState.value) {
        SearchScope.ALL -> 1 to 66
        SearchScope.OT -> 1 to 39
        SearchScope.NT -> 40 to 66
        // BOOK gives a one-book range, e.g. book 43 gives 43..43.
        SearchScope.BOOK -> currentBook to currentBook
    }

    // Notes search wins even when q looks like a Strong's number.
    return when {
        notes -> {
            val (lo, hi) = bounds()
            // Split `-term` exclusions the same way as Bible search.
            val (wanted, excluded) = BibleRepository.splitExcluded(q)
            vm.user.searchNotes(wanted, lo, hi).filterNot {
                BibleRepository.containsAny(it.text, excluded)
            }
        }
        // Queries that normalize to a Strong's number never reach plain text search.
        StudyRepository.normalizeStrong(q) != null -> {
            val (lo, hi) = bounds()
            // Scope is applied after fetching, using each occurrence's book.
            val uses = vm.study.occurrences(v, q) { id -> vm.text(v).verseText(id) }
                .filter { o: Occurrence -> VerseId.book(o.id) in lo..hi }
            // Remember the matched word ranges of each hit, keyed by verse id.
            strongWords.value = uses.associate { o -> o.id to o.words }
            uses.map { o ->
                SearchHit(
                    book = VerseId.book(o.id),
                    chapter = VerseId.chapter(o.id),
                    verse = VerseId.verse(o.id),
                    text = o.text,
                )
            }
        }
        else -> vm.text(v).search(q, scopeState.value, currentBook)
    }
}
