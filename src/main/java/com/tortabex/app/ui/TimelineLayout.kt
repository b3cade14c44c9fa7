/*
 * Builds and draws a pannable, zoomable timeline of history rows and one person's family.
 * timelineLayout turns eras, the genealogy and the chosen rows into a TimelineLayout, which holds
 * bars at fixed y positions, section headings and a total height. TimelinePane loads the data in a
 * coroutine and keeps the layout remembered on its inputs. It draws the layout on a Canvas through
 * a TimeView, which maps years to x and holds width, pan, zoom and vertical scroll. Drags, the
 * wheel and the buttons change that TimeView, and taps look up the bar under the pointer in the
 * same layout that was drawn.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortabex.app.data.Era
import com.tortabex.app.data.GenPerson
import com.tortabex.app.data.Genealogy
import com.tortabex.app.data.Timeline
import kotlin.Pair
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Laid-out timeline: bars, headings each paired with a float, and height.
 */
private class TimelineLayout(
    val bars: List<Bar>,
    val heads: List<Pair<String, Float>>,
    val height: Float,
    val familyY: Float,
    val familyEnd: Float,
)

/** One bar on the timeline, with its span and placement. */
private class Bar(
    val label: String,
    val from: Int,
    val to: Int,
    val y: Float,
    val look: Look,
    val person: GenPerson? = null,
    val era: Era? = null,
    val parentY: Float? = null,
    val open: Boolean = false,
    var nextFrom: Int? = null,
)

/** How a bar on the timeline is coloured, by what it stands for. */
internal enum class Look(val fill: Long) {
    /**
     * Each fill is an ARGB colour held as a Long and turned into a Color only when a bar is drawn.
     */
    ERA(0xFFD7C4A8), EMPIRE(0xFFC5CAE9), RULER(0xFFF3DFA2), PROPHET(0xFFB2DFDB), WORLD(0xFFCFD8DC), CHURCH(0xFFD1C4E9),
    /** The person's line of fathers. */
    LINE(0xFFF2C94C),
    KIN(0xFFBBDEFB), PERSON(0xFFE0E0E0),
}

/**
 * Lays the timeline out in rows [rowH] high, each section under a heading [headH] high: the eras of the Bible,
 * then the rows [rows] asks for (empires on their lanes; rulers, prophets, the world and the church packed so
 * no two overlap), the family of [who] (its line of fathers, their other children and [who]'s children, leaf
 * brothers and sisters of one span on one bar), and everyone in [g]. Each bar's label may run on to where the
 * next bar of its row starts.
 */
private fun timelineLayout(eras: List<Era>, g: Genealogy, who: GenPerson?, rows: TimelineRows, rowH: Float, headH: Float): TimelineLayout {
    // Bars and headings are added in section order, top to bottom, so later sections always sit
    // below earlier ones.
    val bars = ArrayList<Bar>()
    val heads = ArrayList<Pair<String, Float>>()
    // y is the running top of the next section, and every section adds its heading height and then
    // its rows.
    var y = 0f
    // Adds one section of eras of one kind, or nothing at all (not even its heading) when no era
    // has that kind. For example, three lanes with rowH 24 take headH + 72.
    fun packed(title: String, kind: String, look: Look) {
        val list = eras.filter { it.kind == kind }
        if (list.isEmpty()) return
        heads += title to y
        y += headH
        val lanes = Timeline.pack(list, { it.from }, { it.to }, 0)
        // Each lane returned by Timeline.pack becomes one row, and lane i sits i rows below the
        // heading.
        lanes.forEachIndexed { i, lane -> lane.forEach { e -> bars += Bar(e.name, e.from, e.to, y + i * rowH, look, era = e) } }
        y += lanes.size * rowH
    }
    // The Bible history section is always tried first and has no chip in rows.
    packed(tr("Bible history"), "era", Look.ERA)
    val empires = eras.filter { it.kind == "empire" }
    if (rows.empires && empires.isNotEmpty()) {
        heads += tr("Empires") to y
        y += headH
        // Empires keep the lane stored on each era instead of being packed, so their placement is
        // fixed by the data.
        empires.forEach { e -> bars += Bar(e.name, e.from, e.to, y + e.lane * rowH, Look.EMPIRE, era = e) }
        // The height comes from the highest lane plus one, so lanes 0 and 2 take three rows even
        // if lane 1 is empty.
        y += (empires.maxOf { it.lane } + 1) * rowH
    }
    if (rows.rulers) packed(tr("Rulers"), "ruler", Look.RULER)
    if (rows.prophets) packed(tr("Prophets"), "prophet", Look.PROPHET)
    if (rows.world) packed(tr("World"), "world", Look.WORLD)
    if (rows.church) packed(tr("Church"), "church", Look.CHURCH)
    // When who is null, familyY stays equal to familyEnd, and the family tint in the pane is then
    // skipped.
    var familyY = y
    if (who != null) {
        heads += tr("Family of {0}", who.title) to y
        y += headH
        // familyY moves below the family heading so the bars and the tint start under it.
        familyY = y
        val family = Timeline.family(g, who)
        val groups = Timeline.familyBars(family)
        // rowOf maps each family index to the row of the bar holding it. It is filled in full
        // before the loop because a parent may belong to a later group.
        val rowOf = IntArray(family.size)
        groups.forEach { b -> b.members.forEach { rowOf[it] = b.row } }
        for (b in groups) {
            // The first member gives the whole bar its span, colour, person, parent link and open
            // end. The label joins every member's name.
            val r = family[b.members.first()]
            bars += Bar(b.members.joinToString(", ") { family[it].person.name }, r.from, r.to, familyY + b.row * rowH,
                if (r.gold) Look.LINE else Look.KIN, person = r.person,
                parentY = r.parent?.let { familyY + rowOf[it] * rowH }, open = r.openEnd)
        }
        // The fallback of -1 makes a family with no groups add no rows.
        y += ((groups.maxOfOrNull { it.row } ?: -1) + 1) * rowH
    }
    // familyEnd marks the bottom of the family section, which ends the tinted band.
    val familyEnd = y
    if (rows.everyone && g.people.isNotEmpty()) {
        heads += tr("Everyone") to y
        y += headH
        // Each person's span is worked out in the pack callbacks and again when the bar is built.
        val lanes = Timeline.pack(g.people, { Timeline.span(it).first }, { Timeline.span(it).second }, 5)
        lanes.forEachIndexed { i, lane ->
            lane.forEach { p ->
                val (from, to, open) = Timeline.span(p)
                bars += Bar(p.name, from, to, y + i * rowH, Look.PERSON, person = p, open = open)
            }
        }
        y += lanes.size * rowH
    }
    // Bars are grouped by exact y, and every row lies at its own y because y only grows, so each
    // group is one drawn row. Sorting by start gives each bar the start of the bar after it. The
    // last bar keeps null, so its label may run to the canvas edge.
    bars.groupBy { it.y }.values.forEach { row -> row.sortedBy { it.from }.zipWithNext { a, b -> a.nextFrom = b.from } }
    return TimelineLayout(bars, heads, y, familyY, familyEnd)
}

/** Years between the marks of the year scale: the fewest that leave [minPx] between marks. */
private fun yearStep(perYear: Float, minPx: Float): Int =
    listOf(1, 2, 5, 10, 20, 50, 100, 200, 500, 1000).firstOrNull { it * perYear >= minPx } ?: 1000

/**
 * The Bible timeline beside the page: a year scale over rows of bars, panned by dragging, zoomed by the wheel
 * or the buttons, from the timeline's start to its end (the end moves on to the church's years when that row
 * is on). Chips switch the optional rows on and off. It opens on the family of the first person of the open
 * chapter (else Abraham); a search picks another. Tapping a person opens their family tree; tapping an era
 * tells of it.
 */
@Composable
internal fun TimelinePane(vm: StudyViewModel, panel: PanelState) {
    // data stays null until the coroutine sets it, and until then the pane returns early and shows
    // nothing.
    val data by produceState<Pair<Genealogy, List<Era>>?>(null) { value = background { Genealogy.get(vm.ctx) to Era.all(vm.ctx) } }
    val (g, eras) = data ?: return
    val view = remember { TimeView() }
    var rows by remember { mutableStateOf(TimelineRows(empires = true, rulers = true, prophets = true, world = false, everyone = false)) }
    // who is worked out again whenever the panel's book or chapter changes. A person picked by
    // search lasts until then.
    var who by remember(panel.book, panel.chapter) { mutableStateOf(Timeline.start(g, g.inChapter(panel.book, panel.chapter))) }
    var picked by remember { mutableStateOf<Era?>(null) }
    var query by remember { mutableStateOf("") }
    val density = LocalDensity.current
    // Rows are 24dp apart and bars 18dp high, which leaves a 6dp gap between rows.
    val rowH = with(density) { 24.dp.toPx() }
    val barH = with(density) { 18.dp.toPx() }
    val axisH = with(density) { 28.dp.toPx() }
    // The layout is rebuilt only when one of these keys changes. Headings are 22dp high.
    val layout = remember(g, eras, who, rows, density) { timelineLayout(eras, g, who, rows, rowH, with(density) { 22.dp.toPx() }) }
    val measurer = rememberTextMeasurer()
    val ink = MaterialTheme.colorScheme.onSurface
    val line = MaterialTheme.colorScheme.outlineVariant
    var canvasH by remember { mutableStateOf(0f) }

    // The right end of the view follows the church row: CHURCH_END while it is on, END otherwise.
    LaunchedEffect(rows.church) { view.endAt((if (rows.church) Timeline.CHURCH_END else Timeline.END).toFloat()) }
    LaunchedEffect(layout.height, canvasH) {
        // maxScroll is the content height less the area under the axis. For example, a layout of
        // 600, a canvas of 400 and an axis of 28 give 172. It is 0 when everything fits.
        view.maxScroll = max(0f, layout.height - (canvasH - axisH))
        // Passes the current position through scrollBy again now that the limit has changed.
        view.scrollBy(0f)
    }
    // Each person shown is put in view with their family once the strip is measured.
    LaunchedEffect(who, view.width > 0f) {
        // The key view.width > 0f makes this run again once the canvas width is known. Family bars
        // are found by their look, and with none the person's own span is shown.
        val p = who ?: return@LaunchedEffect
        val family = layout.bars.filter { it.look == Look.LINE || it.look == Look.KIN }
        if (family.isEmpty()) Timeline.span(p).let { (f, t, _) -> view.show(f.toFloat(), t.toFloat()) }
        else view.show(family.minOf { it.from }.toFloat(), family.maxOf { it.to }.toFloat())
    }

    Column(Modifier.fillMaxSize()) {
        // The chip row scrolls sideways so all six chips stay reachable in a narrow pane.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each chip copies rows with one flag flipped, and the new value is a new key for the
            // layout.
            FilterChip(rows.empires, { rows = rows.copy(empires = !rows.empires) }, { Text(tr("Empires")) })
            FilterChip(rows.rulers, { rows = rows.copy(rulers = !rows.rulers) }, { Text(tr("Rulers")) })
            FilterChip(rows.prophets, { rows = rows.copy(prophets = !rows.prophets) }, { Text(tr("Prophets")) })
            FilterChip(rows.world, { rows = rows.copy(world = !rows.world) }, { Text(tr("World")) })
            FilterChip(rows.everyone, { rows = rows.copy(everyone = !rows.everyone) }, { Text(tr("Everyone")) })
            FilterChip(rows.church, { rows = rows.copy(church = !rows.church) }, { Text(tr("Church")) })
        }
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text(tr("Find a person")) }, textStyle = MaterialTheme.typography.bodyMedium)
            // Both buttons zoom about the middle of the canvas, by 0.5 or by 2.
            IconButton(onClick = { view.zoom(view.width / 2, 0.5f) }) { Icon(Icons.Filled.ZoomOut, tr("Zoom out")) }
            IconButton(onClick = { view.zoom(view.width / 2, 2f) }) { Icon(Icons.Filled.ZoomIn, tr("Zoom in")) }
        }
        if (query.isNotBlank()) {
            Column(Modifier.padding(horizontal = 8.dp)) {
                // At most six matches are listed. Picking one sets who and clears the query, which
                // hides the list.
                for (p in g.search(query, 6)) {
                    TextButton(onClick = { who = p; query = "" }) { Text("${p.title} · ${p.dates}") }
                }
            }
        }
        Canvas(Modifier.weight(1f).fillMaxWidth().clipToBounds().testTag("timeline")
            .onSizeChanged { view.width = it.width.toFloat(); canvasH = it.height.toFloat() }
            .pointerInput(Unit) {
                // A sideways drag pans the years, and an upward drag scrolls down, so the rows
                // follow the finger.
                detectDragGestures { change, drag -> change.consume(); view.pan(drag.x); view.scrollBy(-drag.y) }
            }
            .pointerInput(Unit) {
                // The wheel is read from raw pointer events because the drag detector above does
                // not react to scroll events.
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        val c = e.changes.firstOrNull() ?: continue
                        if (e.type == PointerEventType.Scroll && c.scrollDelta.y != 0f) {
                            // Scrolling up zooms by 1.25 about the pointer, and scrolling down by
                            // 0.8, so one notch each way cancel out.
                            view.zoom(c.position.x, if (c.scrollDelta.y < 0) 1.25f else 0.8f)
                            c.consume()
                        }
                    }
                }
            }
            .pointerInput(layout) {
                detectTapGestures { at ->
                    val y = at.y - axisH + view.scroll
                    // lastOrNull takes the bar drawn last where bars overlap. The hit area is at
                    // least 6 px wide, so very short bars can still be tapped.
                    val bar = layout.bars.lastOrNull { b ->
                        y in b.y..b.y + barH && at.x in view.x(b.from.toFloat())..max(view.x(b.to.toFloat()), view.x(b.from.toFloat()) + 6f)
                    } ?: return@detectTapGestures
                    bar.person?.let { vm.familyTree = it }
                    // Person bars have no era, so tapping a person also closes an open era card. A
                    // tap on empty space returns early and leaves the card alone.
                    picked = bar.era
                }
            }) {
            val step = yearStep(view.perYear, 80.dp.toPx())
            val small = TextStyle(fontSize = 11.sp, color = ink)
            // A signed year of history (-1000 is 1000 BC) at each mark; there is no year 0.
            for (i in floor(view.left / step).toInt() - 1..ceil(view.yearAt(size.width) / step).toInt() + 1) {
                val shown = i * step
                if (shown == 0) continue
                // With a step of 500, i = -2 gives shown -1000, which is placed and labelled as
                // year -999, and i = 0 is skipped.
                val year = if (shown < 0) shown + 1 else shown
                val x = view.x(year.toFloat())
                // Each mark line starts just above the bottom of the axis strip and runs down
                // through every row.
                drawLine(line, Offset(x, axisH - 6.dp.toPx()), Offset(x, size.height))
                drawText(measurer, Genealogy.yearLabel(year), Offset(x + 3.dp.toPx(), 4.dp.toPx()), small, softWrap = false)
            }
            // The clip keeps scrolled rows from painting over the year labels, and the translate
            // moves layout y into view.
            clipRect(top = axisH) {
                translate(top = axisH - view.scroll) {
                    // The tint is drawn only when the family section has at least one row.
                    if (layout.familyEnd > layout.familyY) {
                        drawRect(Color(Look.LINE.fill).copy(alpha = 0.12f), Offset(0f, layout.familyY - 2.dp.toPx()),
                            Size(size.width, layout.familyEnd - layout.familyY))
                    }
                    // Parent lines are drawn before the bars, so bars cover their ends. Each runs
                    // from the bottom of the parent's bar to the middle of the child's bar at the
                    // child's start.
                    for (b in layout.bars) {
                        val py = b.parentY ?: continue
                        val x = view.x(b.from.toFloat())
                        drawLine(Color.Gray, Offset(x, py + barH), Offset(x, b.y + barH / 2), 1.dp.toPx())
                    }
                    for (b in layout.bars) {
                        val x0 = view.x(b.from.toFloat())
                        // Every bar is at least 4dp wide, so a span of no length still shows.
                        val x1 = max(view.x(b.to.toFloat()), x0 + 4.dp.toPx())
                        // Bars wholly left or right of the canvas are skipped, and so are their
                        // labels.
                        if (x1 < 0 || x0 > size.width) continue
                        val fill = Color(b.look.fill)
                        // Open-ended bars fade out toward their right end.
                        val brush = if (b.open) Brush.horizontalGradient(listOf(fill, fill, fill.copy(alpha = 0.15f)), x0, x1)
                        else SolidColor(fill)
                        drawRoundRect(brush, Offset(x0, b.y), Size(x1 - x0, barH), CornerRadius(4.dp.toPx()))
                        // The room runs from the visible start of the bar to the next bar's start
                        // in its row (or the canvas edge), less 6dp. For example, x0 = -50 with
                        // the next bar at 200 gives 200 - 6dp.
                        val room = (b.nextFrom?.let { view.x(it.toFloat()) } ?: size.width) - max(x0, 0f) - 6.dp.toPx()
                        // No label is drawn when fewer than 12dp are free, and longer labels are
                        // cut short with an ellipsis.
                        if (room < 12.dp.toPx()) continue
                        val text = measurer.measure(b.label, TextStyle(fontSize = 12.sp, color = Color(0xFF2B2B2B)), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, constraints = Constraints(maxWidth = room.toInt()))
                        // The label stays at the left edge while its bar starts off screen, and it
                        // is centred in the bar's height.
                        drawText(text, topLeft = Offset(max(x0, 0f) + 4.dp.toPx(), b.y + (barH - text.size.height) / 2))
                    }
                    // Headings are drawn last so they sit over any bars beneath them.
                    for ((title, y) in layout.heads) {
                        drawText(measurer, title, Offset(6.dp.toPx(), y + 2.dp.toPx()),
                            TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink), softWrap = false)
                    }
                }
            }
        }
        // The era card stays open until closed or until a tap on a person's bar clears picked.
        picked?.let { e ->
            Surface(Modifier.fillMaxWidth().padding(8.dp), color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.medium) {
                Column(Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${e.name} · ${e.years}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        IconButton(onClick = { picked = null }) { Icon(Icons.Filled.Close, tr("Close")) }
                    }
                    if (e.note.isNotEmpty()) Text(e.note, style = MaterialTheme.typography.bodyMedium)
                    if (e.today.isNotEmpty()) Text(tr("Today: {0}", e.today), style = MaterialTheme.typography.bodyMedium)
                    if (e.about.isNotEmpty()) Text(e.about, style = MaterialTheme.typography.bodySmall)
                    if (e.sources.isNotEmpty()) Text(e.sources, style = MaterialTheme.typography.labelMedium)
                    // Only the first passage is offered. Its start is split as from / 1000 for the
                    // book and from % 1000 for the chapter, so 43003 gives book 43, chapter 3.
                    e.passages.firstOrNull()?.let { (from, _) ->
                        TextButton(onClick = { vm.goTo(vm.activePanel, from / 1000, from % 1000, 1) }) {
                            Text(tr("Read {0} {1}", vm.bookTitle(from / 1000), from % 1000))
                        }
                    }
                }
            }
        }
    }
}
