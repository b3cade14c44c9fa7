/*
 * Callback that moves the given panel to a search hit's book, chapter and verse, then runs
 * onOpened.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.SearchHit

internal class GoToHitAction(
    private val vm: StudyViewModel,
    private val panelIndex: Int,
    private val hit: SearchHit,
    private val onOpened: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.goTo(panelIndex, hit.book, hit.chapter, hit.verse)
        onOpened()
    }
}
