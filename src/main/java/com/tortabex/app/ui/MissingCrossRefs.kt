package com.tortabex.app.ui

import com.tortabex.app.data.OnlineBible
import com.tortabex.app.model.CrossRef
import com.tortabex.app.model.VerseId

/** The chapters a cross-ref list needs that the version doesn't have yet. */
internal fun missingCrossRefs(refs: List<CrossRef>, impl: OnlineBible): List<Pair<Int, Int>> =
    refs.map { VerseId.book(it.toStart) to VerseId.chapter(it.toStart) }
        .distinct()
        .filter { !impl.isSaved(it.first, it.second) }
        .take(40)  // at most 40 chapters per batch
