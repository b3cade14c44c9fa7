/*
 * Handles a verse click by sending panelIndex, b, c and the verse number to vm.goTo, then calling
 * onDismiss; a null b or c is forwarded unchanged.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Verse

/** Click handler for a verse row. */
internal class VerseSelectAction(
    private val vm: StudyViewModel,
    private val panelIndex: Int,
    private val b: Int?,
    private val c: Int?,
    private val v: Verse,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.goTo(panelIndex, b, c, v.verse)
        onDismiss()
    }
}
