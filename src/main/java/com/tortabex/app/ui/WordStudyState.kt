package com.tortabex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tortabex.app.data.LexEntry
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.Occurrence
import com.tortabex.app.data.StudyEntry

/** Bundles every piece of state the word study UI reads, so callers pass one state object.
 *
 *  The values are exposed via properties that delegate the snapshot reads to the
 *  underlying State objects, so Compose's dependency tracking is preserved. */
class WordStudyState(
    /** The word the study was opened on. */
    val start: WordStudy,
    /** The stack of Strong's numbers visited; the last one is shown. */
    val trail: SnapshotStateList<String>,
    entry: State<LexEntry?>,
    uses: State<List<Occurrence>?>,
    renderings: State<List<Pair<String, List<Pair<String, Int>>>>?>,
    family: State<List<Pair<LexEntry, String>>>,
    person: State<NameEntry?>,
    article: State<StudyEntry?>,
    onlyBook: MutableState<Int?>,
    showUses: MutableState<Boolean>,
) {
    /** The entry for the current trail frame. */
    val entry: LexEntry? by entry

    /** The occurrences for the current trail frame. */
    val uses: List<Occurrence>? by uses

    /** Renderings, each with its list of (name, count) pairs. */
    val renderings: List<Pair<String, List<Pair<String, Int>>>>? by renderings

    /** Related words, each paired with a label. */
    val family: List<Pair<LexEntry, String>> by family

    /** A named person, when the entry is one. */
    val person: NameEntry? by person

    /** The linked study article, if this word has one. */
    val article: StudyEntry? by article

    /** Occurrence filter: the book to narrow the uses to, or null for all. */
    var onlyBook: Int? by onlyBook

    /** Whether the occurrence list is expanded. */
    var showUses: Boolean by showUses

    /**
     * The Strong's number being viewed (top of the stack).
     * Throws if the trail is empty; back never removes the last remaining entry.
     */
    val strong: String get() = trail.last()

    /** Title for the top of the popover — names the start word while it is still the one shown. */
    val title: String get() = tr("Word study") + start.word?.let {
        // Only the first trail frame is the start word, so the quoted word is dropped once more
        // Strong's numbers are pushed, and returns when back pops the trail to one frame. With the
        // word "grace" and one frame this reads Word study: “grace”. A null start.word makes let
        // yield null, which orEmpty turns into "", leaving just the tr prefix. Only the prefix
        // passes through tr; the quoted word is appended as it stands.
        if (trail.size == 1) ": “" + it + "”" else ""
    }.orEmpty()

    /** Steps back to the previous word — only offered once the trail has more than one entry. */
    val back: (() -> Unit)? get() = {
        trail.removeAt(trail.lastIndex)
        // The action returns Unit, not the number removeAt gives back.
        Unit
    }.takeIf { trail.size > 1 }
}
