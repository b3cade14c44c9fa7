package com.tortabex.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Holds the panes as observable state. */
class Backdrop {
    /**
     * Adding, removing or replacing panes recomposes whatever reads this list.
     */
    val panes: SnapshotStateList<Pane> = mutableStateListOf()
}
