package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.tortabex.app.model.VerseTarget

/** A note being typed, shown live, with the state it was last saved in. */
class NoteDraft(
    val book: Int,
    val chapter: Int,
    val start: Int,
    original: String,
    originalEnd: Int,
) {
    /**
     * Text and end are Compose state, so typing recomposes the live view.
     */
    var text by mutableStateOf(original)
    var end by mutableStateOf(originalEnd)
    /**
     * The baseline is plain fields, so changing it never triggers recomposition.
     */
    private var saved = original
    private var savedEnd = originalEnd

    /** Re-baseline, so the current text no longer reads as a change. */
    fun forget() {
        saved = text
        savedEnd = end
    }

    /** Persist only real changes. */
    fun save(vm: StudyViewModel) {
        // A change to only the end verse still counts and gets saved.
        if (text != saved || end != savedEnd) {
            vm.setNote(VerseTarget(book, chapter, start), text, end)
            // The baseline moves only after setNote, so a repeat save does nothing.
            saved = text
            savedEnd = end
        }
    }
}
