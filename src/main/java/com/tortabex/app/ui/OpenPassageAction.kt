/*
 * Callback that opens a search hit as a passage in the given panel, then runs onOpened.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.Passage
import com.tortabex.app.model.SearchHit

internal class OpenPassageAction(
    private val vm: StudyViewModel,
    private val hit: SearchHit,
    private val panelIndex: Int,
    private val onOpened: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Start and end both use the hit's chapter and verse, so the passage covers that single
        // verse.
        vm.openPassage(Passage(hit.book, hit.chapter, hit.verse, hit.chapter, hit.verse), panelIndex, true)
        onOpened()
    }
}
