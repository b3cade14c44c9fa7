/*
 * On click, passes panelIndex, b, c and the clicked verse number to vm.goTo, then calls onDismiss.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Verse

private class BookPickerVerseClick(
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
