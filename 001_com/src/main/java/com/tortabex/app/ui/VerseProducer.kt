package com.tortabex.app.ui

import androidx.compose.runtime.ProduceStateScope

internal class VerseProducer(
    private val item: NotesListItem,
    private val vm: StudyViewModel,
    private val version: String,
) {
    // Loads the verse text in the background and publishes it as the produced state
    suspend operator fun ProduceStateScope<String>.invoke() {
        // Until this assignment completes, readers of the produced state see the initial value
        // passed to produceState.
        value = background(verseLoader(item, vm, version))
    }
}
