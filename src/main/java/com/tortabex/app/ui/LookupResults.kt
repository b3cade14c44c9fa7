package com.tortabex.app.ui

import androidx.compose.runtime.MutableState
import com.tortabex.app.data.StudyEntry

// Runs the lookup search for the current query.
internal suspend fun lookupResults(
    search: (String) -> List<StudyEntry>,
    query: MutableState<String>,
): List<StudyEntry> = search(query.value)
