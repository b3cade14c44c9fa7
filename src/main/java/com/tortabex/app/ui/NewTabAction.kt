/*
 * Callback that opens a search hit's verse in a new tab, then runs onOpened.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.SearchHit

internal class NewTabAction(
    private val vm: StudyViewModel,
    private val hit: SearchHit,
    private val onOpened: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.newTab(hit.book, hit.chapter, hit.verse)
        onOpened()
    }
}
