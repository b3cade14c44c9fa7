package com.tortabex.app.ui

import com.tortabex.app.model.Highlight

/**
 * Callback that removes the captured highlight; the whole Highlight is passed as id.
 */
internal class RemoveHighlightAction(
    private val vm: com.tortabex.app.ui.StudyViewModel,
    private val h: Highlight,
) : () -> Unit {
    override operator fun invoke() {
        vm.removeHighlight(
            id = h,
        )
    }
}
