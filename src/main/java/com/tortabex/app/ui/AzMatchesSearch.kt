package com.tortabex.app.ui

import com.tortabex.app.data.AzItem
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the A to Z text search for the searched text.
 */
class AzMatchesSearch(private val vm: StudyViewModel, private val searched: String) {
    /**
     * The searched text goes to the search as given, with no trimming or case change.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<AzItem> =
        vm.azIndex().search(searched, null)
}
