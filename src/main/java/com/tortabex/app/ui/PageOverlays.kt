/*
 * Draws the controls that sit over a reading page and the dialogs that edit its notes and text
 * boxes. PageOverlays reads the ReaderController's state to decide which bar shows, and places it
 * with PageMap character boxes turned into view coordinates by ctl.toView. The bars and dialogs
 * change the page through the StudyViewModel: an item is added or removed, then vm.record gets an
 * Edit listing what was added and removed. Each action ends by clearing the state that showed it,
 * such as ctl.selection, ctl.textEdit or vm.noteDraft. pageWheel turns mouse-wheel events into
 * calls to ctl.transform for scrolling and zooming.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.tortabex.app.model.Edit
import com.tortabex.app.model.MarginText

/** What can be done with the selected text: colour it, note it, bookmark it, copy it. */
@Composable
internal fun SelectionBar(ctl: ReaderController, vm: StudyViewModel, modifier: Modifier) {
    // The bar needs a selection, a laid-out page and a verse range; if any of them is null,
    // nothing is composed.
    val sel = ctl.selection ?: return
    val map = ctl.map ?: return
    val verses = ctl.selectedVerses() ?: return
    val clipboard = LocalClipboardManager.current
    Surface(modifier.testTag("selectionBar"), shape = RoundedCornerShape(12.dp), tonalElevation = 4.dp, shadowElevation = 6.dp) {
        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            for (c in StudyViewModel.HIGHLIGHT_COLORS) {
                Box(Modifier.size(30.dp).padding(4.dp).clip(CircleShape).background(Color(c)).clickable {
                    // On an existing highlight, a copy with colour c is added, and the Edit lists
                    // it as added and the old entry as removed; on plain text, a new highlight
                    // covers sel.start until sel.end.
                    val had = sel.highlight
                    if (had != null) {
                        val now = had.copy(color = c)
                        vm.addItem(now)
                        vm.record(Edit(added = listOf(now), removed = listOf(had)))
                    } else ctl.addHighlight(sel.start, sel.end, c)
                    vm.highlightColor = c
                    // Clearing the selection hides this bar, because the bar returns early when
                    // the selection is null.
                    ctl.selection = null
                })
            }
            // Remove shows only when the selection is an existing highlight.
            sel.highlight?.let { h ->
                TextButton(onClick = { vm.removeHighlight(h); ctl.selection = null }) { Text(tr("Remove")) }
            }
            TextButton(onClick = { ctl.noteOnSelection() }) { Text(tr("Note")) }
            // Only the first selected verse is toggled; the returned Boolean chooses which message
            // to show.
            TextButton(onClick = {
                val on = vm.toggleBookmark(map.l.book, map.l.chapter, verses.first)
                vm.message = if (on) tr("Bookmarked") else tr("Bookmark removed")
                ctl.selection = null
            }) { Text(tr("Bookmark")) }
            // entries splits the range by verse and leaves out verse numbers, so each piece is cut
            // from its own verse's text and the pieces are joined with spaces; a range over verses
            // 3 to 5 gets the reference "3–5", and a single verse 3 gets "3".
            TextButton(onClick = {
                val words = map.entries(sel.start, sel.end).joinToString(" ") { e ->
                    map.verseText(e.verse)?.first?.substring(e.start, e.end).orEmpty()
                }
                val range = if (verses.last > verses.first) "${verses.first}–${verses.last}" else "${verses.first}"
                clipboard.setText(AnnotatedString("$words (${vm.bookTitle(map.l.book)} ${map.l.chapter}:$range)"))
                ctl.selection = null
            }) { Text(tr("Copy")) }
        }
    }
}

/** What can be done with the strokes the lasso picked. */
@Composable
internal fun LassoBar(ctl: ReaderController, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), tonalElevation = 4.dp, shadowElevation = 6.dp) {
        Row {
            TextButton(onClick = { ctl.deletePicked() }) { Text(tr("Delete")) }
            TextButton(onClick = { ctl.clearPick() }) { Text(tr("Done")) }
        }
    }
}

/** The note being typed: saved when it changed, on Save or when the editor is left. */
@Composable
internal fun NoteEditor(vm: StudyViewModel, draft: NoteDraft) {
    // The chapter's last verse number caps the "+" button; it is remembered per book and chapter
    // and falls back to draft.start when the chapter is empty.
    val last = remember(draft.book, draft.chapter) { vm.bible.chapter(draft.book, draft.chapter).lastOrNull()?.verse ?: draft.start }
    val books = vm.bible.books
    val close = { vm.noteDraft = null }
    // Dismissing from outside saves the same way Save does; only Cancel closes without saving.
    AlertDialog(
        onDismissRequest = { draft.save(vm); close() },
        title = {
            val range = if (draft.end > draft.start) "${draft.start}–${draft.end}" else "${draft.start}"
            Text("${vm.bookTitle(draft.book)} ${draft.chapter}:$range")
        },
        text = {
            Column {
                // The visual transformation only changes how the text is shown; draft.text keeps
                // exactly what was typed.
                OutlinedTextField(
                    draft.text, { draft.text = it },
                    Modifier.fillMaxWidth().testTag("noteText").focusOnShow(),
                    placeholder = { Text(tr("Type a note")) },
                    visualTransformation = RefLinkTransformation(books),
                    minLines = 4,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("To verse"), style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.width(8.dp))
                    // The end verse stays between draft.start and last: with start 4 and end 4,
                    // "−" leaves it at 4.
                    TextButton(onClick = { draft.end = (draft.end - 1).coerceAtLeast(draft.start) }) { Text("−") }
                    Text("${draft.end}")
                    TextButton(onClick = { draft.end = (draft.end + 1).coerceAtMost(last) }) { Text("+") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { draft.save(vm); close() }) { Text(tr("Save")) } },
        dismissButton = {
            Row {
                // Delete empties the text and then saves the draft, so draft.save decides what an
                // empty note does.
                TextButton(onClick = { draft.text = ""; draft.save(vm); close() }) { Text(tr("Delete")) }
                TextButton(onClick = close) { Text(tr("Cancel")) }
            }
        },
    )
}

/** A text box on the page being typed in; a new one is kept only once it has text. */
@Composable
internal fun MarginTextEditor(vm: StudyViewModel, ctl: ReaderController, box: MarginText) {
    // The field is keyed on box.id, so opening a different box starts from that box's own text.
    var text by remember(box.id) { mutableStateOf(box.text) }
    // The version of this box already saved in the page's ink, or null for a box not yet kept.
    val stored = ctl.ink?.texts?.firstOrNull { it.id == box.id }
    val close = { ctl.textEdit = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(tr("Text box")) },
        text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().testTag("boxText").focusOnShow(), minLines = 3) },
        confirmButton = {
            TextButton(onClick = {
                val now = box.copy(text = text.trim())
                when {
                    // Saving empty text removes a stored box; a new box left empty is dropped and
                    // nothing is recorded.
                    now.text.isEmpty() && stored != null -> {
                        vm.removeItem(stored)
                        vm.record(Edit(added = emptyList(), removed = listOf(stored)))
                    }
                    // Changed text is added and recorded as replacing the stored box, if there is
                    // one; text equal to the stored box records no edit.
                    now.text.isNotEmpty() && now != stored -> {
                        vm.addItem(now)
                        vm.record(Edit(added = listOf(now), removed = listOfNotNull(stored)))
                    }
                }
                close()
            }) { Text(tr("Save")) }
        },
        dismissButton = {
            Row {
                // Delete is offered only for a box that is already stored.
                if (stored != null) TextButton(onClick = {
                    vm.removeItem(stored)
                    vm.record(Edit(added = emptyList(), removed = listOf(stored)))
                    close()
                }) { Text(tr("Delete")) }
                TextButton(onClick = close) { Text(tr("Cancel")) }
            }
        },
    )
}

/** The page's bars and editors over it: the selection's, the lasso's, the text box's. */
@Composable
internal fun PageOverlays(vm: StudyViewModel, ctl: ReaderController, map: PageMap?) {
    val sel = ctl.selection
    // The bar stays hidden while the selection is still being made.
    if (map != null && sel != null && !ctl.selecting) {
        SelectionBar(ctl, vm, Modifier.offset {
            val top = ctl.toView(map.boxAt(sel.start).topLeft)
            // sel.end is exclusive, so the last selected character is sel.end − 1, and it is kept
            // no lower than sel.start for an empty range.
            val below = ctl.toView(Offset(0f, map.boxAt((sel.end - 1).coerceAtLeast(sel.start)).bottom))
            val bar = 56.dp.toPx()
            // The bar goes 56 dp above the first character; if that would reach the top of the
            // view, it goes 8 dp below the last character instead. x is kept at 0 or more.
            IntOffset(top.x.toInt().coerceAtLeast(0), (if (top.y - bar > 0f) top.y - bar else below.y + 8.dp.toPx()).toInt())
        })
    }
    val box = ctl.pickedBox
    // The lasso bar is hidden while a picked item is being dragged; otherwise it sits 12 dp under
    // the picked box, moved by pickedShift.
    if (ctl.picked.isNotEmpty() && box != null && ctl.itemDrag == null) {
        LassoBar(ctl, Modifier.offset {
            val at = ctl.toView(box.bottomLeft + ctl.pickedShift)
            IntOffset(at.x.toInt().coerceAtLeast(0), (at.y + 12.dp.toPx()).toInt())
        })
    }
    ctl.textEdit?.let { MarginTextEditor(vm, ctl, it) }
    // Only the panel whose index is the active panel takes the request, and it clears the flag
    // before creating the box, so other panels see false.
    LaunchedEffect(vm.textBoxRequest) {
        if (vm.textBoxRequest && ctl.index == vm.activePanel) {
            vm.textBoxRequest = false
            ctl.newTextBox()
        }
    }
}

/** Takes the keyboard when it first shows, so typing goes straight in. */
private fun Modifier.focusOnShow(): Modifier = composed {
    val focus = remember { FocusRequester() }
    // Runs once, when the field enters composition; any failure of requestFocus is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    focusRequester(focus)
}

/** The mouse wheel scrolls the page (sideways with a sideways wheel); with Ctrl held it zooms. */
internal fun Modifier.pageWheel(ctl: ReaderController): Modifier = pointerInput(ctl) {
    awaitPointerEventScope {
        while (true) {
            val e = awaitPointerEvent()
            // Events other than scrolls are skipped, and only the first pointer change is read.
            if (e.type != PointerEventType.Scroll) continue
            val c = e.changes.firstOrNull() ?: continue
            val d = c.scrollDelta
            // With Ctrl held, a negative y delta zooms by 1.1 around the pointer, and any other
            // delta, zero included, zooms by 1/1.1; without Ctrl the page pans against the delta,
            // so a y delta of 1 moves it up 64 dp in px.
            if (e.keyboardModifiers.isCtrlPressed) ctl.transform(c.position, Offset.Zero, if (d.y < 0f) 1.1f else 1f / 1.1f)
            else ctl.transform(c.position, Offset(-d.x, -d.y) * WHEEL_STEP.dp.toPx(), 1f)
            // The change is marked consumed, so handlers that check for that ignore this wheel
            // event.
            c.consume()
        }
    }
}

/** How far one notch of the wheel scrolls, in dp. */
private const val WHEEL_STEP = 64f
