package com.tortabex.app.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.tortabex.app.data.AidMark
import com.tortabex.app.data.AidSwitches
import com.tortabex.app.data.Aids
import com.tortabex.app.model.VerseId
import com.tortabex.app.model.VerseTarget

/**
 * The tapped-word card: a frosted popover anchored at the word. The verse's aids are loaded in the
 * background when any of the names, customs or symbols switches is on; with all three off the list
 * is empty. Nothing is shown until the list has loaded.
 */
@Composable
fun WordPopover(vm: StudyViewModel, pop: WordPop, onDismiss: () -> Unit) {
    val target = pop.target
    // A panel index with no panel falls back to the active version.
    val version = vm.panels.getOrNull(pop.panel)?.version ?: vm.activeVersion
    val packed = VerseId.of(target.book, target.chapter, target.verse)
    val verseText = vm.verseTextNow(version, packed)
    val switches = vm.aidSwitches()

    // Any change to these keys reruns the load, so a new word or toggled switch rescans.
    val found: List<Pair<AidMark, Any>>? by produceState<List<Pair<AidMark, Any>>?>(
        initialValue = null,
        version, packed, verseText, target.word, switches,
    ) {
        // With all three switches off, the database is never queried.
        value = if (!switches.names && !switches.customs && !switches.symbols) {
            emptyList()
        } else {
            background {
                vm.findWordAids(version, packed, verseText, target, switches)
            }
        }
    }
    // Returning early composes no popup at all.
    val hits = found ?: return // nothing shown until the aids have loaded

    Popup(
        popupPositionProvider = pop.anchor.belowOrAbove(),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .popIn()
                .frosted(16.dp)
                .testTag("wordCard"),
            shape = RoundedCornerShape(16.dp),
            color = glassFill(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 14.dp.paneShadow(),
            border = glassEdge(),
        ) { WordPopoverContent(onDismiss, vm, pop, target, packed, hits, version, verseText) }
    }
}

/** Look up the aids for the tapped word of a verse. */
private suspend fun StudyViewModel.findWordAids(
    version: String, id: Int, verseText: String, t: VerseTarget, on: AidSwitches
): List<Pair<AidMark, Any>> {
    // Must run before Aids.at so the lookup finds the index loaded.
    azIndex() // ensure the index is loaded
    // Only the target's word is passed from t.
    return Aids.at(ctx, study, version, id, verseText, t.word, on)
}
