package com.tortabex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.BibleMap
import com.tortabex.app.data.BibleMaps
import com.tortabex.app.data.InTextMap
import com.tortabex.app.data.MapPlace
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.PlaceShape
import com.tortabex.app.data.PlaceShapes
import com.tortabex.app.model.VerseId

/** What the maps pane loads for a chapter: every map, the ones covering the chapter, and the chapter's maps in the text. */
private class ChapterMaps(val all: List<BibleMap>, val here: List<BibleMap>, val inText: List<Pair<BibleMap, InTextMap>>)

/**
 * Bible maps beside the page: the maps that cover the open chapter (every map when none does), the maps in its
 * text, which frame the map on their verse's places, and the chosen map drawn with its lands, regions, routes
 * and places. Tapping a place's name shows what it is and outlines it on the map.
 */
@Composable
internal fun MapsPane(vm: StudyViewModel, panel: PanelState) {
    val book = panel.book
    val chapter = panel.chapter
    val maps by produceState<ChapterMaps?>(null, book, chapter) {
        value = background {
            ChapterMaps(BibleMaps.all(vm.ctx), BibleMaps.forChapter(vm.ctx, book, chapter), BibleMaps.inChapter(vm.ctx, book, chapter))
        }
    }
    val loaded = maps ?: return
    var mapId by remember(loaded) { mutableStateOf(loaded.here.firstOrNull()?.id) }
    var spot by remember(loaded) { mutableStateOf<InTextMap?>(null) }
    val shown = loaded.all.firstOrNull { it.id == mapId } ?: loaded.here.firstOrNull() ?: loaded.all.firstOrNull()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        if (loaded.here.isEmpty()) {
            Text(tr("No map covers {0} {1}.", vm.bookTitle(book), chapter), style = MaterialTheme.typography.bodyMedium)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (m in loaded.here.ifEmpty { loaded.all }) {
                FilterChip(selected = m == shown, onClick = { mapId = m.id; spot = null }, label = { Text(m.title) })
            }
        }
        if (shown == null) return@Column
        val marks = loaded.inText.filter { it.first == shown }.map { it.second }
        if (marks.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (t in marks) {
                    FilterChip(selected = t == spot, onClick = { spot = if (t == spot) null else t },
                        label = { Text(tr("Verse {0}", VerseId.verse(t.verse))) })
                }
            }
        }
        BibleMapView(vm, shown, spot, Modifier.padding(top = 8.dp))
        spot?.let { t ->
            Row(Modifier.padding(top = 6.dp)) {
                Text(t.caption, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { vm.goTo(vm.activePanel, VerseId.book(t.verse), VerseId.chapter(t.verse), VerseId.verse(t.verse)) }) {
                    Text(tr("Read {0}:{1}", VerseId.chapter(t.verse), VerseId.verse(t.verse)))
                }
            }
        }
        Text(shown.note, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** A tapped place: its name in the study data, when it has one, and its outline. */
private class PlaceCard(val place: MapPlace, val name: NameEntry?, val shape: PlaceShape?)

/**
 * One map drawn to the width it is given, framed on [spot]'s view with its places in focus when one is given.
 * A place's or region's name can be tapped: a card says what the place is and the place is outlined.
 * A [caption] is set right under the drawing, above the card.
 */
@Composable
internal fun BibleMapView(vm: StudyViewModel, map: BibleMap, spot: InTextMap?, modifier: Modifier = Modifier, caption: String? = null) {
    val measurer = rememberTextMeasurer()
    val lands by produceState<LandsMap?>(null) { value = background { runCatching { LandsMap.load(vm.ctx) }.getOrNull() } }
    var chosen by remember(map.id) { mutableStateOf<MapPlace?>(null) }
    val card by produceState<PlaceCard?>(null, chosen) {
        val p = chosen
        value = if (p == null) null else background {
            val name = vm.study.nameSearch(p.name, 10).firstOrNull { it.place && it.name == p.name }
            PlaceCard(p, name, name?.let { PlaceShapes.of(vm.ctx, it.uid) })
        }
    }
    // The names as last drawn, for taps; drawing fills it again.
    val labels = remember(map.id) { ArrayList<MapLabel>() }
    val aspect = BibleMaps.aspect(map, spot ?: InTextMap(0, emptySet(), "", null))
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(aspect).clipToBounds().testTag("bibleMap").pointerInput(map.id) {
            detectTapGestures { at -> chosen = labels.firstOrNull { it.box.contains(at) }?.place }
        }) {
            val drawn = drawBibleMap(map, spot?.view, spot?.focus.orEmpty(), lands, measurer,
                listOfNotNull(card?.shape), chosen?.name)
            labels.clear()
            labels.addAll(drawn)
        }
        caption?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        card?.let { c ->
            Surface(Modifier.fillMaxWidth().padding(top = 8.dp), color = MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.medium) {
                Column(Modifier.padding(10.dp)) {
                    Text(c.place.name, style = MaterialTheme.typography.titleSmall)
                    Text(c.name?.brief ?: tr("{0}° N, {1}° E", "%.2f".format(c.place.lat), "%.2f".format(c.place.lon)), style = MaterialTheme.typography.bodyMedium)
                    c.name?.let { Text(trn(it.refCount, "Named in {0} verse", "Named in {0} verses", it.refCount),
                        style = MaterialTheme.typography.labelMedium) }
                }
            }
        }
    }
}
