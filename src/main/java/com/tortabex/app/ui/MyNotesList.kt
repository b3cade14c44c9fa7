/*
 * Lists the user's saved things, filtered by a kind chosen with chips and ordered by a sort chosen
 * from a dropdown. The list is fetched in the background from vm.mine whenever the kind or sort
 * changes. Each row then loads its own verse text through VerseProducer. Tapping a row opens its
 * place in the given panel, through GoToHighlightAction for highlights or goTo for everything
 * else, and always calls onOpened afterwards.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The list of your things: pick a kind and an order; each row shows its place, what you wrote and
 * the verse text, and opens its place in panel [panelIndex].
 */
@Composable
internal fun MyNotesList(vm: StudyViewModel, panelIndex: Int, onOpened: () -> Unit, modifier: Modifier = Modifier) {
    var kind by remember { mutableStateOf(MineList.ALL) }
    var sort by remember { mutableStateOf(MineSort.NEWEST) }
    var sorts by remember { mutableStateOf(false) }
    // Keyed on kind and sort, so changing either starts a new background fetch. The value is null
    // until the first fetch finishes.
    val rows by produceState<List<NotesListItem>?>(null, kind, sort) { value = background { vm.mine(kind, sort) } }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per MineList entry. Tapping a chip replaces the current kind, so exactly
            // one kind is selected at a time.
            MineList.entries.forEach { k -> FilterChip(k == kind, { kind = k }, { Text(k.label) }) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(kind.line, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Box {
                TextButton(onClick = { sorts = true }) {
                    Icon(Icons.AutoMirrored.Filled.Sort, null, Modifier.padding(end = 6.dp))
                    Text(sort.label)
                }
                // Open while sorts is true. Picking an entry sets the sort and closes the menu in
                // the same click.
                DropdownMenu(sorts, { sorts = false }) {
                    MineSort.entries.forEach { s ->
                        DropdownMenuItem({ Column { Text(s.label); Text(s.line, style = MaterialTheme.typography.bodySmall) } },
                            { sort = s; sorts = false })
                    }
                }
            }
        }
        // Before the first fetch arrives, only the chips and the sort row are shown.
        val list = rows ?: return@Column
        if (list.isEmpty()) Text(tr("Nothing here yet"), Modifier.padding(8.dp))
        else LazyColumn {
            // Each row is keyed by its item's key, so rows keep their remembered verse state when
            // a new sort reorders them.
            items(list.size, NotesListItemKeyAt({ it.item.key }, list), NotesListItemContentType(NotesListNullContentType, list)) { i ->
                MineRow(vm, list[i], panelIndex, onOpened)
            }
        }
    }
}

/** One of your things, with the text of its verses in its own version (a highlight's) or the panel's. */
@Composable
private fun MineRow(vm: StudyViewModel, row: NotesListItem, panelIndex: Int, onOpened: () -> Unit) {
    val m = row.item
    // Uses the highlight's own version first, then the version of panel panelIndex, then the
    // active version. getOrNull lets an index with no panel fall through instead of throwing.
    val version = m.highlight?.version ?: vm.panels.getOrNull(panelIndex)?.version ?: vm.activeVersion
    // Restarts when the item key or the version changes. The empty start value hides the verse
    // line until text arrives.
    val verse by produceState("", m.key, version) { with(VerseProducer(row, vm, version)) { invoke() } }
    // Highlights, bookmarks and sketches get their own icons. Every other kind falls to the note
    // icon.
    val icon = when (m.kind) {
        MineList.BOOKMARKS -> Icons.Filled.Bookmark
        MineList.HIGHLIGHTS -> Icons.Filled.BorderColor
        MineList.SKETCHES -> Icons.Filled.Draw
        else -> Icons.Filled.EditNote
    }
    // The leading icon uses the item's colour with alpha forced to 1, so a translucent highlight
    // colour shows fully opaque. Items without a colour use the current content colour.
    ListItem(
        headlineContent = { Text(row.place) },
        supportingContent = {
            Column {
                if (m.text.isNotBlank()) Text(m.text, maxLines = 4, overflow = TextOverflow.Ellipsis)
                if (verse.isNotEmpty()) Text(verse, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        },
        leadingContent = { Icon(icon, m.kind.label, tint = m.color?.let { Color(it).copy(alpha = 1f) } ?: LocalContentColor.current) },
        modifier = Modifier.clickable {
            val h = m.highlight
            if (h != null) GoToHighlightAction(vm, panelIndex, h, h.entries.first(), onOpened)()
            else {
                // Verse is raised to at least 1, so an item stored with verse 0 opens at verse 1
                // of its chapter.
                vm.goTo(panelIndex, m.book, m.chapter, maxOf(m.verse, 1))
                onOpened()
            }
        },
    )
}

/**
 * Holds what one row needs to load its verse text. invoke is an extension on ProduceStateScope, so
 * the produceState block can call it with its own scope and let it set the produced value.
 */
private class VerseProducer(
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
