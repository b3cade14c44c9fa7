package com.tortabex.app.ui

import com.tortabex.app.data.BibleAZ
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the A to Z index.
 */
class AzIndexLoader(private val vm: StudyViewModel) {
    /**
     * Holds no index itself, so each call asks the view model again.
     */
    suspend operator fun invoke(scope: CoroutineScope): BibleAZ.Index = vm.azIndex()
}
