package com.tortabex.app.ui

/** One slot in the workspace: a Bible view or a study pane. */
sealed class Slot {
    data class Bible(val index: Int) : Slot()
    /**
     * Data class equality makes Study slots with the same kind and pos equal.
     */
    data class Study(val kind: PaneKind, val pos: Int = 0) : Slot()
}
