package com.tortabex.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.Commentaries
import com.tortabex.app.data.CommentaryName
import com.tortabex.app.data.CommentarySection
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.Passage
import com.tortabex.app.data.shown
import com.tortabex.app.model.VerseId
import kotlin.coroutines.cancellation.CancellationException

/** The commentaries the pane offers, in this order; the place in it keys a commentary's ink. */
private val COMMENTARY_IDS = listOf("mhcc", "mhc")

/** A commentary section's heading: its verses, or its whole reference when it runs past [chapter]. */
internal fun commentaryHeading(vm: StudyViewModel, s: CommentarySection, chapter: Int): String {
    val c1 = VerseId.chapter(s.start)
    val c2 = VerseId.chapter(s.end)
    val v1 = VerseId.verse(s.start)
    val v2 = VerseId.verse(s.end)
    return when {
        c1 != chapter || c2 != chapter -> "${vm.bookLabel(VerseId.book(s.start))} $c1:$v1–$c2:$v2"
        v1 == v2 -> tr("Verse {0}", v1)
        else -> tr("Verses {0}–{1}", v1, v2)
    }
}

/**
 * The commentary pane: the chosen commentary on the panel's chapter, section by section, with its
 * references opening their passage and the Bible names in it marked, each opening a name card.
 */
@Composable
internal fun CommentaryPane(vm: StudyViewModel, panel: PanelState) {
    val ids by produceState(listOf(COMMENTARY_IDS.first()), panel.book) {
        value = background { COMMENTARY_IDS.filter { Commentaries.available(vm.ctx, it) && Commentaries.info(it).covers(panel.book) } }
    }
    var chosen by remember { mutableStateOf(COMMENTARY_IDS.first()) }
    val id = chosen.takeIf { it in ids } ?: ids.first()
    val info = Commentaries.info(id)
    val list by produceState<List<CommentarySection>?>(null, id, panel.book, panel.chapter) {
        value = null
        value = try {
            vm.loadCommentary(id, panel.book, panel.chapter)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            vm.showCommentaryError(id, e)
            emptyList()
        }
    }
    // One row per section heading, then one per paragraph (paragraphs are parted by a blank line).
    val lines = remember(list) {
        list.orEmpty().flatMapIndexed { i, s ->
            listOf(CommentaryLine(i, -1, "")) +
                s.body.split("\n\n").filter { it.isNotBlank() }.mapIndexed { p, t -> CommentaryLine(i, p, t.trim()) }
        }
    }
    val nameMarks = produceState(emptyList<List<List<CommentaryName>>>(), list) {
        value = emptyList()
        value = list?.let { l -> background { vm.loadCommentaryNameMarks(l, panel) } } ?: emptyList()
    }
    val shown = remember { mutableStateOf<Passage?>(null) }
    val nameCard = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    val inkBook = StudyInk.COMMENTARY * 1000 - COMMENTARY_IDS.indexOf(id)
    val row = remember(lines, list, id, inkBook, panel) {
        CommentaryLineItem(lines, list, vm, panel, id, inkBook, shown, nameMarks, nameCard)
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (ids.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp)) {
                ids.forEach { c ->
                    FilterChip(c == id, { chosen = c }, { Text(Commentaries.info(c).short) }, Modifier.padding(end = 6.dp))
                }
            }
            Text("${info.name} · ${info.years}", Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
            when {
                list == null -> Unit
                lines.isEmpty() -> Text(
                    tr("{0} has no notes on {1}.", info.short, "${vm.bookLabel(panel.book)} ${panel.chapter}"),
                    Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 120.dp)) {
                    items(lines.size, contentType = { if (lines[it].para == -1) 0 else 1 }) { li -> row(this, li) }
                }
            }
        }
        nameCard.value?.let { (name, at) ->
            NameCard(vm, name, at, Modifier.align(Alignment.BottomCenter)) { nameCard.value = null }
        }
    }
    PassagePopupHost(vm, shown.value, panel.version) { shown.value = null }
}

/** A tapped name's card: who or what it is, how often the Bible names it, and the notes it was tapped in. */
@Composable
private fun NameCard(vm: StudyViewModel, id: Long, at: Int, modifier: Modifier, onDismiss: () -> Unit) {
    val name by produceState<NameEntry?>(null, id) { value = background { vm.study.nameById(id) } }
    val n = name ?: return
    ElevatedCard(modifier.fillMaxWidth().padding(12.dp)) {
        Column(Modifier.padding(start = 14.dp, bottom = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(n.shown(vm.ctx), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("Close")) }
            }
            Text(
                (if (n.place) tr("Place") else tr("Person")) + " · " +
                    trn(n.refCount, "named in one verse", "named in {0} verses", n.refCount),
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary,
            )
            Text(n.brief, Modifier.padding(top = 4.dp, end = 14.dp), style = MaterialTheme.typography.bodyMedium)
            Text(
                tr("From the notes on {0}", "${vm.bookLabel(VerseId.book(at))} ${VerseId.chapter(at)}:${VerseId.verse(at)}"),
                Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
