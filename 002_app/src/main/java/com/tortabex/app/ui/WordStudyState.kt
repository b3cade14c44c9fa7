package com.tortabex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.tortabex.app.data.LexEntry
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.Occurrence
import com.tortabex.app.data.StudyEntry

/** Word-study navigation, with a back trail of Strong's numbers. */
class WordStudyState(
    val start: WordStudy,
    val trail: SnapshotStateList<String>,
    entry: State<LexEntry?>,
    uses: State<List<Occurrence>?>,
    renderings: State<List<Pair<String, List<Pair<String, Int>>>>?>,
    family: State<List<Pair<LexEntry, String>>>,
    person: State<NameEntry?>,
    article: State<StudyEntry?>,
    onlyBook: MutableState<Int?>
) {
    val entry: LexEntry? by entry
    val uses: List<Occurrence>? by uses
    val renderings: List<Pair<String, List<Pair<String, Int>>>>? by renderings
    val family: List<Pair<LexEntry, String>> by family
    val person: NameEntry? by person
    val article: StudyEntry? by article
    var onlyBook: Int? by onlyBook

    /**
     * Throws if the trail is empty; back never removes the last remaining entry.
     */
    val strong: String get() = trail.last()
    /**
     * The tapped word only describes the starting entry, so it drops from the title once another
     * number is followed.
     */
    val title: String
        get() = "Word study" + (start.word?.takeIf { trail.size == 1 }?.let { ": “$it”" } ?: "")
    /**
     * Null at the starting entry, so no back action is offered there.
     */
    val back: (() -> Unit)? get() = if (trail.size > 1) ({ trail.removeAt(trail.lastIndex) }) else null
}
