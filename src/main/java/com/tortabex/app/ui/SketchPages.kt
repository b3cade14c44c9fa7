package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortabex.app.model.Annotation
import com.tortabex.app.model.Drawn
import com.tortabex.app.model.DrawnBox
import com.tortabex.app.model.DrawnLine
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.Paper
import com.tortabex.app.model.Region
import com.tortabex.app.model.Sketch
import kotlin.math.PI
import kotlin.math.cos

/*
 * A sketch page is a page with no text, book Sketch.SKETCH_BOOK + id, chapter 1, in its own
 * coordinates Sketch.WIDTH wide; on the reading page it is as wide as a chapter's page. What is
 * put on it belongs to no version: strokes over its (empty) text are anchored to where the text
 * would start.
 */

/** Page units per sketch unit. */
private const val K = Page.COL_W / Sketch.WIDTH

/** The ready-made starts of a new sketch page. */
internal val sketchTemplates: List<SketchTemplate> = listOf(
    SketchTemplate("blank", trKey("Blank page"), trKey("Plain paper to draw on"), Paper.BLANK) { emptyList() },
    SketchTemplate("lined", trKey("Lined page"), trKey("Ruled lines to write on"), Paper.LINED) { emptyList() },
    SketchTemplate("grid", trKey("Squared page"), trKey("Squares for charts, plans and time lines"), Paper.GRID) { emptyList() },
    SketchTemplate("dotted", trKey("Dotted page"), trKey("A grid of dots for drawing and lettering"), Paper.DOTTED) { emptyList() },
    SketchTemplate(
        "study", trKey("Passage study"), trKey("Four parts: the passage, what it says, what it means, and what it means for me"),
        Paper.LINED,
    ) { studyItems() },
    SketchTemplate("lands", trKey("Map of the Bible lands"), trKey("The coasts, lakes and rivers, to mark journeys and places on"), Paper.BLANK) {
        landItems(it.map)
    },
)

private fun studyItems(): List<Drawn> = listOf(
    trKey("The passage"), trKey("What it says"), trKey("What it means"), trKey("What it means for me"),
).flatMapIndexed { i, label ->
    val y = 260f + i * 390f
    listOfNotNull(
        DrawnBox(90f, y, 700f, tr(label), size = 22f, color = 0xFF6D4C41.toInt()),
        if (i > 0) DrawnLine(listOf(90f to y - 24f, Sketch.WIDTH - 90f to y - 24f), width = 2f) else null,
    )
}

/** The lands, lakes and rivers of [lands] between 29°E–41°E and 28°N–37.5°N, fitted to the page. */
private fun landItems(lands: LandsMap?): List<Drawn> {
    if (lands == null) return emptyList()
    val (w, e, s, n) = listOf(29f, 41f, 28f, 37.5f)
    val shrink = cos((s + n) / 2 * PI / 180).toFloat()
    val k = minOf((Sketch.WIDTH - 160f) / ((e - w) * shrink), (Sketch.START_HEIGHT - 400f) / (n - s))
    fun at(lon: Float, lat: Float) = (80f + (lon - w) * shrink * k) to (260f + (n - lat) * k)
    fun lines(list: List<FloatArray>, color: Int, close: Boolean) = list.flatMap { c ->
        val pts = (0 until c.size / 2).map { c[2 * it] to c[2 * it + 1] } + if (close && c.size >= 2) listOf(c[0] to c[1]) else emptyList()
        // Split where the line leaves the frame, so only what lies in it is drawn.
        pts.fold(mutableListOf(mutableListOf<Pair<Float, Float>>())) { runs, (lon, lat) ->
            if (lon in w..e && lat in s..n) runs.last() += at(lon, lat) else if (runs.last().isNotEmpty()) runs += mutableListOf<Pair<Float, Float>>()
            runs
        }.filter { it.size > 1 }.map { DrawnLine(it, color, 2.5f) }
    }
    return lines(lands.land, 0xFF6D4C41.toInt(), true) + lines(lands.lakes, 0xFF1565C0.toInt(), true) +
        lines(lands.rivers, 0xFF42A5F5.toInt(), false)
}

/** What [d], in the sketch's own coordinates, is on page [s]: ink or a text box on layer [layer], under [id]. */
internal fun sketchItem(d: Drawn, s: Sketch, layer: Long, id: Long): Annotation = when (d) {
    is DrawnLine -> InkStroke(
        id, layer, null, s.book, 1, Region.TEXT, 1, false, d.color, d.width * K,
        FloatArray(d.points.size * 3) { i ->
            val (x, y) = d.points[i / 3]
            when (i % 3) {
                0 -> 0f
                1 -> x * K - Page.COL_PAD
                else -> y * K - Page.TEXT_TOP
            }
        },
    )
    is DrawnBox -> MarginText(id, layer, s.book, 1, Region.TEXT, d.x * K, d.y * K, d.w * K, d.text, d.size, d.color)
}

/** Sketch page [s] laid out at [unit] px per page unit: its name over empty paper of its height. */
internal fun sketchLayout(measurer: TextMeasurer, s: Sketch, theme: PageTheme, unit: Float): ChapterLayout {
    val width = Constraints(maxWidth = (Page.TEXT_W * unit).toInt())
    val style = TextStyle(color = theme.text, fontFamily = bibleFont, fontSize = (Page.FONT * 1.6f).sp, lineHeight = (Page.FONT * 2f).sp,
        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    return ChapterLayout("", s.book, 1, null, measurer.measure(s.name, style, constraints = width),
        measurer.measure("", style, constraints = width), emptyList(), emptyList(), unit, s.height * K * unit)
}

/** The pattern of [paper] over the page [l]'s column, below its title. */
internal fun DrawScope.drawPaper(paper: Paper, l: ChapterLayout, theme: PageTheme) {
    val u = l.unit
    val left = Page.COL_PAD * u
    val right = (Page.COL_W - Page.COL_PAD) * u
    val bottom = l.height - Page.COL_PAD * u
    val step = (if (paper == Paper.LINED) Page.LINE else SQUARE) * u
    val ink = theme.rule
    when (paper) {
        Paper.BLANK -> Unit
        Paper.LINED -> generateSequence(l.top + step) { it + step }.takeWhile { it < bottom }
            .forEach { drawLine(ink, Offset(left, it), Offset(right, it), u) }
        Paper.GRID -> {
            generateSequence(l.top) { it + step }.takeWhile { it <= bottom }.forEach { drawLine(ink, Offset(left, it), Offset(right, it), u) }
            generateSequence(left) { it + step }.takeWhile { it <= right }.forEach { drawLine(ink, Offset(it, l.top), Offset(it, bottom), u) }
        }
        Paper.DOTTED -> generateSequence(l.top) { it + step }.takeWhile { it <= bottom }.forEach { y ->
            generateSequence(left) { it + step }.takeWhile { it <= right }.forEach { x -> drawCircle(ink, 1.6f * u, Offset(x, y)) }
        }
    }
}

/** The side of a square of squared and dotted paper, in page units. */
private const val SQUARE = 32f

/** The sketch-pages pane: a new page from a template, and the pages made, each opening in the panel. */
@Composable
internal fun SketchesPane(vm: StudyViewModel, panel: PanelState) {
    val slot = vm.panels.indexOf(panel).coerceAtLeast(0)
    val clear = ListItemDefaults.colors(containerColor = Color.Transparent)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        item { Text(tr("New sketch page"), Modifier.padding(8.dp), style = MaterialTheme.typography.titleSmall) }
        items(sketchTemplates, key = { "t" + it.id }) { t ->
            ListItem(
                headlineContent = { Text(t.name) }, supportingContent = { Text(t.about) },
                leadingContent = { Icon(Icons.Filled.Add, null) }, colors = clear,
                modifier = Modifier.clickable { vm.newSketch(t, slot) },
            )
        }
        item { Text(tr("Your sketch pages"), Modifier.padding(8.dp), style = MaterialTheme.typography.titleSmall) }
        if (vm.sketches.isEmpty()) item { Text(tr("Nothing here yet"), Modifier.padding(8.dp)) }
        items(vm.sketches.asReversed(), key = { "s" + it.id }) { s ->
            ListItem(
                headlineContent = { Text(s.name) }, supportingContent = { Text(s.paper.label) },
                leadingContent = { Icon(Icons.Filled.Draw, null) }, colors = clear,
                modifier = Modifier.clickable { vm.goTo(slot, s.book, 1, 1) },
            )
        }
    }
}
