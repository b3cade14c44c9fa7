package com.tortabex.app.ui

import com.tortabex.app.data.StudyEntry

// Click action of a lookup result row: opens the entry by its id.
internal class LookupEntryOpenAction(
    private val onOpen: (Long) -> Unit,
    private val s: StudyEntry,
) : () -> Unit {
    override fun invoke() {
        // Only the entry's id is handed on, not the entry.
        onOpen(s.id)
    }
}
