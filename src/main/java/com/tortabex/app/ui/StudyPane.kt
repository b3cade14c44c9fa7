/*
 * Shows the study pane for a reading panel. It loads the chapter's glance card and reading helps
 * off the main thread into one `ChapterHelps`, then lists them in a lazy column together with
 * chips that open other study panes and entries that open a study table. Choosing a table replaces
 * the whole pane with `StudyTablePage` until its back action clears the remembered choice. Taps on
 * the key verse or a speaker go to that verse in the active panel, and passage links in events and
 * backgrounds open cards through `linkedText`.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.Background
import com.tortabex.app.data.ChapterGlance
import com.tortabex.app.data.Glance
import com.tortabex.app.data.Passage
import com.tortabex.app.data.ReadingHelps
import com.tortabex.app.data.RefLinks
import com.tortabex.app.data.SameEvent
import com.tortabex.app.data.Speaker
import com.tortabex.app.model.VerseId

/** What the study pane shows of a chapter: its glance card and its reading helps. */
private class ChapterHelps(
    val glance: ChapterGlance?,
    val speakers: List<Speaker>,
    val events: List<SameEvent>,
    val backgrounds: List<Background>,
)

/**
 * The study pane: the panel's chapter at a glance, its reading helps (who speaks, the same event
 * as other books tell it, backgrounds), the other study panes to open over it, and the study tables.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun StudyPane(vm: StudyViewModel, panel: PanelState) {
    /**
     * The chosen table lives in `remember`, so it lasts across recompositions; while one is set,
     * only its page is drawn and the pane returns early.
     */
    var table by remember { mutableStateOf<StudyTable?>(null) }
    table?.let { t ->
        StudyTablePage(vm, t) { table = null }
        return
    }
    /**
     * Keyed on book and chapter, so moving the panel to another chapter loads again. All four
     * lookups run together in one background call and arrive as one value; until the first load
     * ends, `helps` is null and the pane draws nothing.
     */
    val helps by produceState<ChapterHelps?>(null, panel.book, panel.chapter) {
        value = background {
            ChapterHelps(
                Glance.get(vm.ctx, panel.book, panel.chapter),
                ReadingHelps.speakers(vm.ctx, panel.book, panel.chapter),
                ReadingHelps.sameEvents(vm.ctx, panel.book, panel.chapter),
                ReadingHelps.backgrounds(vm.ctx, panel.book, panel.chapter),
            )
        }
    }
    val h = helps ?: return
    val here = "${vm.bookLabel(panel.book)} ${panel.chapter}"
    /**
     * The chips offered: the study kinds plus three more, keeping only those in `studyPanes` and
     * never `STUDY` itself, so the pane does not offer to open itself.
     */
    val more = (PaneKind.study + listOf(PaneKind.CHRIST, PaneKind.ORIGINAL, PaneKind.WORDSTUDY))
        .filter { it != PaneKind.STUDY && it in studyPanes }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        h.glance?.let { g ->
            item {
                ElevatedCard(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(here, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                        Text(g.title, style = MaterialTheme.typography.titleMedium)
                        Text(g.summary, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
                        // The jump goes to the active panel, with this panel's book and chapter,
                        // which need not be the panel this pane was drawn for.
                        Text(
                            tr("Key verse: {0}", "${panel.chapter}:${g.keyVerse}"),
                            Modifier.padding(top = 6.dp).clickable { vm.goTo(vm.activePanel, panel.book, panel.chapter, g.keyVerse) },
                            style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
        item {
            FlowRow(Modifier.padding(top = 8.dp)) {
                // `openStudy` moves the kind to the end of the tab's study list, so tapping a chip
                // already open brings it back to the top.
                more.forEach { k -> AssistChip(onClick = { vm.openStudy(k) }, label = { Text(k.label) }, modifier = Modifier.padding(end = 6.dp)) }
            }
        }
        if (h.speakers.isNotEmpty()) {
            item { StudyHeading(tr("Who is speaking")) }
            items(h.speakers) { s ->
                Text(
                    "${panel.chapter}:${s.verse}  ${s.label}",
                    Modifier.fillMaxWidth().clickable { vm.goTo(vm.activePanel, panel.book, panel.chapter, s.verse) }.padding(vertical = 3.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (h.events.isNotEmpty()) {
            item { StudyHeading(tr("The same event, told again")) }
            items(h.events) { e ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(e.title, style = MaterialTheme.typography.titleSmall)
                    // Each account's `lo` and `hi` are verse ids taken apart by `VerseId`. Only
                    // the label's own characters (`label.indices`) are linked, so the added note
                    // after ": " stays plain text.
                    e.accounts.forEach { a ->
                        val p = Passage(VerseId.book(a.lo), VerseId.chapter(a.lo), VerseId.verse(a.lo), VerseId.chapter(a.hi), VerseId.verse(a.hi))
                        val label = passageLabel(vm, p)
                        Text(
                            linkedText(vm, if (a.adds.isBlank()) label else "$label: ${a.adds}", listOf(label.indices to p)),
                            Modifier.padding(start = 8.dp, top = 2.dp), style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        items(h.backgrounds) { b ->
            StudyHeading(tr(b.label))
            // Each (from, to) pair marks a slice of `b.text`, clamped to the text. `RefLinks.find`
            // reads a reference inside that slice, and only the first one found is kept. Its
            // offsets are relative to the slice, so `from` is added back; for example, from 40
            // with a find at 3 until 12 links characters 43 until 52. Pairs with no reference
            // found are dropped.
            val links = b.links.mapNotNull { (from, to) ->
                val ref = b.text.substring(from.coerceIn(0, b.text.length), to.coerceIn(from, b.text.length))
                RefLinks.find(ref, vm.bible.books).firstOrNull()?.let { (from + it.start until from + it.end) to it.passage }
            }
            Text(linkedText(vm, b.text, links), style = MaterialTheme.typography.bodyMedium)
        }
        item { StudyHeading(tr("Study tables")) }
        // Setting `table` makes the next composition draw that table's page in place of the pane.
        items(StudyTable.entries) { t ->
            Text(t.label, Modifier.fillMaxWidth().clickable { table = t }.padding(vertical = 6.dp),
                style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The heading style shared by the pane's sections and the study tables' group headings.
 */
@Composable
internal fun StudyHeading(title: String) {
    Text(title, Modifier.padding(top = 14.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary)
}
