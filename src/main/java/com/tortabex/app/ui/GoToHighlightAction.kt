/*
 * Switches one study panel to a highlight's version, moves that panel to the highlighted book,
 * chapter and entry verse, then runs the dismiss callback.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry

internal class GoToHighlightAction(
    private val vm: com.tortabex.app.ui.StudyViewModel,
    private val panelIndex: Int,
    private val h: Highlight,
    private val e: HighlightEntry,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // Both calls use the same slot, with the version set before navigating.
        vm.setVersion(
            slot = panelIndex,
            version = h.version,
        )
        vm.goTo(
            slot = panelIndex,
            book = h.book,
            chapter = h.chapter,
            verse =  e.verse,
        )
        // Dismissal comes only after both panel updates.
        onDismiss()
    }
}
