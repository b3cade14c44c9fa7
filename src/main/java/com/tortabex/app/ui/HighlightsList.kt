package com.tortabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.HighlightEntry
import com.tortabex.app.model.VerseId

/** The highlights list in a dialog, over the panel being read. */
@Composable
internal fun HighlightsDialog(vm: StudyViewModel, onDismiss: () -> Unit) {
    PaneDialog(tr("Highlights"), 640.dp, onDismiss) {
        HighlightsList(vm, vm.activePanel, onDismiss = { vm.openDoor(Door.BIBLE); onDismiss() })
    }
}

/**
 * The highlights of every version, newest first: each under its place and version, with the words
 * it colours in each verse. Going to one shows it in panel [panelIndex], switched to its version.
 */
@Composable
internal fun HighlightsList(vm: StudyViewModel, panelIndex: Int, onDismiss: () -> Unit) {
    var removed by remember { mutableIntStateOf(0) }
    val rows by produceState<List<Any?>?>(null, removed) { value = background { highlightRows(vm) } }
    val list = rows ?: return
    if (list.isEmpty()) return Text(tr("No highlights yet"), Modifier.padding(16.dp))
    LazyColumn {
        items(list.size, HighlightsListItemKey(::highlightRowKey, list), HighlightsListItemContentType(HighlightsListNullContentType, list)) { i ->
            when (val row = list[i]) {
                is Highlight -> Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(14.dp).background(Color(row.color).copy(alpha = 1f), CircleShape))
                    Text("${vm.bookLabel(row.book)} ${row.chapter} · ${row.version}", Modifier.weight(1f).padding(start = 8.dp),
                        style = MaterialTheme.typography.titleSmall)
                    IconButton(onClick = { RemoveHighlightAction(vm, row)(); removed++ }) { Icon(Icons.Filled.Delete, tr("Remove highlight")) }
                }
                is HighlightLine -> Text(
                    "${row.e.verse}  ${row.words}",
                    Modifier.fillMaxWidth().clickable(onClick = GoToHighlightAction(vm, panelIndex, row.h, row.e, onDismiss))
                        .padding(start = 34.dp, end = 12.dp, top = 2.dp, bottom = 6.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** The words [e] of highlight [h] colours. */
private class HighlightLine(val h: Highlight, val e: HighlightEntry, val words: String)

private fun highlightRowKey(row: Any?): Any = when (row) {
    is HighlightLine -> "${row.h.id}.${row.e.verse}.${row.e.start}"
    is Highlight -> "${row.id}"
    else -> ""
}

/** Every highlight, each followed by a line for each verse it touches, read in its own version. */
private fun highlightRows(vm: StudyViewModel): List<Any?> = vm.user.highlights().flatMap { h ->
    listOf(h) + h.entries.map { e ->
        val text = vm.text(h.version).verseText(VerseId.of(h.book, h.chapter, e.verse)).orEmpty()
        val start = e.start.coerceIn(0, text.length)
        HighlightLine(h, e, text.substring(start, e.end.coerceIn(start, text.length)))
    }
}

private class HighlightsListItemKey(
    private val keySelector: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Turns an index into a key; index must lie within items.
     */
    override operator fun invoke(index: Int): Any {
        return keySelector(items[index])
    }
}

private class HighlightsListItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Turns an index into that item's content type, which may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/**
 * Maps any item to null, ignoring the argument entirely.
 */
private object HighlightsListNullContentType : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?) = null
}

/**
 * Callback that removes the captured highlight; the whole Highlight is passed as id.
 */
private class RemoveHighlightAction(
    private val vm: com.tortabex.app.ui.StudyViewModel,
    private val h: Highlight,
) : () -> Unit {
    override operator fun invoke() {
        vm.removeHighlight(
            id = h,
        )
    }
}
