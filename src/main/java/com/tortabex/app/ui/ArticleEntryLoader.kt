package com.tortabex.app.ui

import com.tortabex.app.data.StudyEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Loads one A to Z article by id.
 */
class ArticleEntryLoader(private val load: (Long) -> StudyEntry?, private val id: Long) {
    /**
     * Calls load afresh on every invocation, and a null result passes straight through.
     */
    suspend operator fun invoke(scope: CoroutineScope): StudyEntry? = load(id)
}
