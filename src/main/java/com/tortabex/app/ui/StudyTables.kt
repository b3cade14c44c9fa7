/*
 * Shows the study tables. The enum names each table, and `StudyTablePage` loads its rows off the
 * main thread through `KingsFeasts`, then lays them out under group headings. One row composable
 * per kind formats a record into the shared `Entry` layout, with its passage links at the foot.
 * Rows arrive as `List<Any>`, so each branch filters them by type before drawing. `grouped` sets
 * the order of the groups, and `GROUPS` turns each group key into a translated heading.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.Feast
import com.tortabex.app.data.GodName
import com.tortabex.app.data.King
import com.tortabex.app.data.KingsFeasts
import com.tortabex.app.data.Offering
import com.tortabex.app.data.ReadLink
import com.tortabex.app.data.Tribe

/** The study tables the study pane lists. */
internal enum class StudyTable(val labelEn: String) {
    /**
     * Each constant keeps the text given through `trKey`; `label` passes it through `tr` every
     * time it is read.
     */
    KINGS(trKey("Kings of Israel and Judah")),
    FEASTS(trKey("Feasts")),
    OFFERINGS(trKey("Offerings")),
    GOD_NAMES(trKey("Names of God")),
    TRIBES(trKey("The tribes of Israel"));

    val label: String get() = tr(labelEn)
}

/** Headings for the groups of rows in the tables, by the group's key in the data. */
private val GROUPS = mapOf(
    "united" to trKey("The united kingdom"), "judah" to trKey("Judah"), "israel" to trKey("Israel"),
    "week" to trKey("Every week"), "spring" to trKey("Spring feasts"), "autumn" to trKey("Autumn feasts"),
    "later" to trKey("Later feasts"), "mourning" to trKey("Days of mourning"), "years" to trKey("Special years"),
    "five" to trKey("The five offerings"), "with" to trKey("Offered with them"), "daily" to trKey("Every day"),
    "special" to trKey("Special offerings"),
    "names" to trKey("Names"), "compound" to trKey("The LORD with a title"), "titles" to trKey("Titles"),
)

/**
 * A group key with no entry in `GROUPS` shows as the raw key.
 */
private fun groupLabel(key: String) = GROUPS[key]?.let { tr(it) } ?: key

/** One study table, its rows grouped as the data orders its groups, under a bar that goes back. */
@Composable
internal fun StudyTablePage(vm: StudyViewModel, table: StudyTable, onBack: () -> Unit) {
    // Keyed on the table, so switching tables loads again. `rows` stays null until the background
    // load ends.
    val rows by produceState<List<Any>?>(null, table) {
        value = background {
            when (table) {
                StudyTable.KINGS -> KingsFeasts.kings(vm.ctx)
                StudyTable.FEASTS -> KingsFeasts.feasts(vm.ctx)
                StudyTable.OFFERINGS -> KingsFeasts.offerings(vm.ctx)
                StudyTable.GOD_NAMES -> KingsFeasts.godNames(vm.ctx)
                StudyTable.TRIBES -> KingsFeasts.tribes(vm.ctx)
            }
        }
    }
    // The back bar is drawn before the rows are checked, so Back works while the rows are still
    // loading.
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
            Text(table.label, style = MaterialTheme.typography.titleMedium)
        }
        HorizontalDivider()
        // Only the list is left out while loading; the bar above stays.
        val list = rows ?: return@Column
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            when (table) {
                // Kings, feasts and offerings take their group order from `KingsFeasts` lists.
                StudyTable.KINGS -> grouped(list.filterIsInstance<King>(), KingsFeasts.KINGDOMS, { it.kingdom }) { KingRow(vm, it) }
                StudyTable.FEASTS -> grouped(list.filterIsInstance<Feast>(), KingsFeasts.SECTIONS, { it.section }) { FeastRow(vm, it) }
                StudyTable.OFFERINGS ->
                    grouped(list.filterIsInstance<Offering>(), KingsFeasts.OFFERING_SECTIONS, { it.section }) { OfferingRow(vm, it) }
                StudyTable.GOD_NAMES -> {
                    val names = list.filterIsInstance<GodName>()
                    // Names of God have no fixed order: groups follow their first appearance in
                    // the data, since `distinct` keeps first occurrences. For example, names,
                    // titles, names, compound gives names, titles, compound.
                    grouped(names, names.map { it.group }.distinct(), { it.group }) { GodNameRow(vm, it) }
                }
                // Tribes are not grouped; they are sorted by their `order` field instead.
                StudyTable.TRIBES -> items(list.filterIsInstance<Tribe>().sortedBy { it.order }) { TribeRow(vm, it) }
            }
        }
    }
}

/** The rows under a heading per group, groups in [order]; rows of a group not in it come last. */
private fun <T> LazyListScope.grouped(rows: List<T>, order: List<String>, group: (T) -> String, row: @Composable (T) -> Unit) {
    // Keys are the given order followed by any other group found in the rows, each once in
    // first-seen order, so no row is left without a heading. For example, order [united, judah,
    // israel] with rows in judah and "other" shows judah, then other; united and israel are
    // skipped.
    val keys = order + rows.map(group).filter { it !in order }.distinct()
    for (k in keys) {
        val these = rows.filter { group(it) == k }
        // A group with no rows gets no heading.
        if (these.isEmpty()) continue
        item { StudyHeading(groupLabel(k)) }
        items(these) { row(it) }
    }
}

/**
 * Lays out one entry of any table. A blank subtitle and blank lines are dropped, and `ReadLinks`
 * adds nothing when there are no passages.
 */
@Composable
private fun Entry(title: String, sub: String, lines: List<String>, read: List<ReadLink>, vm: StudyViewModel) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
        lines.filter { it.isNotBlank() }.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        ReadLinks(vm, read)
    }
}

@Composable
private fun KingRow(vm: StudyViewModel, k: King) {
    // The verdict is a one-letter code. Any other character leaves it empty, so the subtitle then
    // ends in " · " with nothing after it.
    val verdict = when (k.verdict) {
        'G' -> tr("Good")
        'B' -> tr("Bad")
        'M' -> tr("Mixed")
        else -> ""
    }
    // Reign and ending become body lines; either one, when blank, is dropped by `Entry`.
    Entry(k.name, tr("{0}–{1} BC, {2} years · {3}", k.from, k.to, k.years, verdict), listOf(k.reign, k.ending), k.read, vm)
}

@Composable
private fun FeastRow(vm: StudyViewModel, f: Feast) =
    Entry("${f.name} (${f.hebrew})", f.time, listOf(f.remembers, f.kept, f.christ), f.read, vm)

@Composable
private fun OfferingRow(vm: StudyViewModel, o: Offering) =
    Entry("${o.name} (${o.hebrew})", o.feast, listOf(o.offered, o.why, o.how, o.christ), o.read, vm)

@Composable
private fun GodNameRow(vm: StudyViewModel, g: GodName) {
    // Only a note kind of "christ" gets the "Points to Christ" wording; any other kind shows the
    // note as it is.
    val note = if (g.noteKind == "christ") tr("Points to Christ: {0}", g.note) else g.note
    // The name's own verse, when present, comes before its other reading links.
    Entry("${g.name} · ${g.said} · ${g.original}", g.meaning, listOf("“${g.line}”", note), listOfNotNull(g.verse) + g.read, vm)
}

@Composable
private fun TribeRow(vm: StudyViewModel, t: Tribe) {
    // The same note rule as for names of God.
    val note = if (t.noteKind == "christ") tr("Points to Christ: {0}", t.note) else t.note
    // The naming and the two blessings keep their passages, but their labels get a prefix through
    // `copy`. Any that are null are left out, and the ones present come before the tribe's other
    // reading links.
    Entry(
        tr("{0}, son of {1}", t.name, t.mother), tr("“{0}” · {1}", t.meaning, t.known),
        listOf(
            t.about,
            tr("Counted at Sinai: {0} · later: {1}", t.atSinai, t.later),
            tr("Camp: {0}; next to {1}", t.side, t.camp),
            tr("Land: {0}", t.land), tr("People: {0}", t.people), note,
        ),
        listOfNotNull(
            t.named?.let { it.copy(label = tr("Named: {0}", it.label)) },
            t.jacob?.let { it.copy(label = tr("Jacob's blessing: {0}", it.label)) },
            t.moses?.let { it.copy(label = tr("Moses' blessing: {0}", it.label)) },
        ) + t.read, vm,
    )
}
