package com.tortabex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.LayoutCoordinates
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.model.Annotation
import com.tortabex.app.model.Edit
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.Region
import com.tortabex.app.model.Tool
import com.tortabex.app.model.TypedNote
import com.tortabex.app.model.VerseTarget
import com.tortabex.app.platform.nowMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * What the reading page's gestures do: write, erase, pick and move ink, move pictures and text
 * boxes, select text, zoom and scroll, resize the margins and answer taps. Positions handed in
 * are in the page view's px; the page itself works in px at page scale 1, x from the text
 * column's left edge (the left margin lies at negative x).
 */
internal class ReaderController(
    val vm: StudyViewModel,
    val index: Int,
    val panel: PanelState,
    val scroll: ScrollState,
    private val scope: CoroutineScope,
) {
    // Set by the page each time it is composed.
    var map: PageMap? = null
    var ink: PageInk? = null
    var notes = NotesPlaced(emptyList(), emptyMap())
    /** The page scale when the panel's zoom is 1, and the scale now. */
    var fit = 1f
    var scale = 1f
    /** Where the text column's left edge stands in the view. */
    var columnX = 0f
    var viewW = 0f
    var pageW = 0f
    var density = 1f
    var coords: LayoutCoordinates? = null

    /** The stroke being written, in page px. */
    val live = mutableStateListOf<Offset>()
    var liveTool by mutableStateOf<Tool?>(null)
        private set
    var selection by mutableStateOf<TextSel?>(null)
    var selecting by mutableStateOf(false)
        private set
    /** Strokes picked by the lasso, and how far a drag is moving them. */
    var picked by mutableStateOf<Set<Long>>(emptySet())
    var pickedBox by mutableStateOf<Rect?>(null)
        private set
    var pickedShift by mutableStateOf(Offset.Zero)
        private set
    /** The picture, text box or lasso pick being dragged ([ImageDrag], TextDrag or [LassoDrag]). */
    var itemDrag by mutableStateOf<Any?>(null)
    /** A text box being typed in. */
    var textEdit by mutableStateOf<MarginText?>(null)
    /** A margin being resized: which one, and its width so far. */
    var marginDraft by mutableStateOf<Pair<Boolean, Float>?>(null)
        private set

    val glow = Animatable(0f)
    /** The verse glowing after a jump to it. */
    private val glowVerse = mutableStateOf<Int?>(null)
    val glowAt: Int? get() = glowVerse.value

    private var lastPen = 0L
    private var fingerStroke = false
    private var penTool: Tool? = null
    private var handAt: Offset? = null
    private var handStart: Offset? = null
    private var handMoved = 0f
    private val erased = ArrayList<Annotation>()
    private val renders = HashMap<Long, StrokeRender>()
    /** The heights (px) the text boxes were last drawn at. */
    val textHeights = HashMap<Long, Float>()
    private var renderedFor: PageMap? = null

    fun toPage(p: Offset) = Offset((p.x - columnX) / scale, (p.y + scroll.value) / scale)
    fun toView(p: Offset) = Offset(columnX + p.x * scale, p.y * scale - scroll.value)
    private val unit get() = map?.l?.unit ?: density

    /** Any touch of the page counts as the person being active. */
    fun touched() = vm.userActive()

    /** Whether a pen left the page a moment ago, so a touch now is the hand resting. */
    fun recentlyPenned() = nowMillis() - lastPen < PALM_MS

    fun setGlowAt(verse: Int?) {
        glowVerse.value = verse
    }

    /** Glows [verse] for a moment, after a jump to it. */
    fun flash(verse: Int) {
        setGlowAt(verse)
        scope.launch { flashGlow(this@ReaderController) }
    }

    // ── Margins ──

    fun marginLeft() = marginDraft?.takeIf { it.first }?.second ?: vm.marginLeft
    fun marginRight() = marginDraft?.takeIf { !it.first }?.second ?: vm.marginRight

    /** The margin whose outer edge is under [p]: true for the left one, false for the right, null for none. */
    fun marginGripAt(p: Offset): Boolean? {
        val u = unit * scale
        val grip = GRIP_DP * density
        val left = columnX - marginLeft() * u
        val right = columnX + (Page.COL_W + marginRight()) * u
        return when {
            kotlin.math.abs(p.x - left) < grip -> true
            kotlin.math.abs(p.x - right) < grip -> false
            else -> null
        }
    }

    fun resizeMargin(left: Boolean, dx: Float) {
        val w = (if (left) marginLeft() - dx / (unit * scale) else marginRight() + dx / (unit * scale)).coerceIn(0f, Page.MARGIN_MAX)
        marginDraft = left to w
    }

    /** The resize ended: a margin dragged thinner than half the thinnest closes. */
    fun endResize() {
        val (left, w) = marginDraft ?: return
        val width = if (w < Page.MARGIN_MIN / 2) 0f else w.coerceIn(Page.MARGIN_MIN, Page.MARGIN_MAX)
        if (left) vm.marginLeft = width else vm.marginRight = width
        marginDraft = null
    }

    // ── Pen ──

    fun setFingerStroke(finger: Boolean) {
        fingerStroke = finger
    }

    /** A pen (or a finger that draws) touched the page at [p]; [override] is the tool its button chose. */
    fun penStart(p: Offset, pressure: Float, override: Tool?) {
        penTool = null
        live.clear()
        val tool = override ?: vm.tool
        val q = toPage(p)
        if (vm.inkLocked && tool != Tool.SELECT) {
            vm.message = tr("Ink is locked.")
            return
        }
        when (tool) {
            // The hand moves a picture or a text box, or else the page; a tap with it is a tap.
            Tool.SELECT -> if (!startItemDrag(q)) {
                handAt = p
                handStart = p
                handMoved = 0f
            }
            Tool.LASSO -> {
                val box = pickedBox
                if (picked.isNotEmpty() && box != null && box.inflate(8f * unit).contains(q)) itemDrag = LassoDrag(q)
                else clearPick()
            }
            Tool.ERASER -> {
                erased.clear()
                eraseAt(q)
            }
            Tool.PEN, Tool.HIGHLIGHTER -> {
                val layer = vm.activeLayer()
                if (layer == null || layer.locked) {
                    layer?.let { vm.message = tr("Layer “{0}” is locked.", it.name) }
                    return
                }
            }
        }
        selection = null
        penTool = tool
        live.add(q)
        liveTool = tool
        texture(tool)?.let { vm.sound.start(it, p.x, p.y, nowMillis()) }
    }

    fun penMove(p: Offset, pressure: Float, timeMs: Long) {
        val tool = penTool ?: return
        val q = toPage(p)
        when (tool) {
            Tool.ERASER -> eraseAt(q)
            Tool.SELECT -> if (itemDrag != null) moveItemDrag(q) else handAt?.let { from ->
                transform(p, p - from, 1f)
                handMoved += (p - from).getDistance()
                handAt = p
            }
            Tool.LASSO -> (itemDrag as? LassoDrag)?.let { pickedShift = q - it.start }
            else -> Unit
        }
        if (texture(tool) != null) vm.sound.move(p.x, p.y, pressure, timeMs, density)
        if (live.isNotEmpty() && (q - live.last()).getDistance() < 1.5f / scale) return
        live.add(q)
    }

    /** The pen left the page: the stroke is kept, the erasing or the move recorded as one step. */
    fun penEnd() {
        vm.sound.stop()
        if (!fingerStroke) lastPen = nowMillis()
        fingerStroke = false
        val tool = penTool ?: return
        penTool = null
        val pts = live.toList()
        live.clear()
        liveTool = null
        when (tool) {
            Tool.ERASER -> if (erased.isNotEmpty()) vm.record(Edit(added = emptyList(), removed = erased.toList()))
            Tool.SELECT -> if (itemDrag != null) endItemDrag() else {
                if (handMoved < HAND_SLOP_DP * density) handStart?.let(::onTap)
                handAt = null
            }
            Tool.LASSO -> if (itemDrag is LassoDrag) endLassoMove() else pick(pts)
            Tool.PEN, Tool.HIGHLIGHTER -> write(pts, tool == Tool.HIGHLIGHTER)
        }
    }

    /** The pen was taken away mid-stroke (the page went away): nothing is kept. */
    fun penCancel() {
        vm.sound.stop()
        penTool = null
        live.clear()
        liveTool = null
        itemDrag = null
    }

    private fun texture(tool: Tool) = when (tool) {
        Tool.PEN -> WritingSound.Texture.PEN
        Tool.HIGHLIGHTER -> WritingSound.Texture.HIGHLIGHTER
        Tool.ERASER -> WritingSound.Texture.ERASER
        else -> null
    }

    private fun write(pts: List<Offset>, highlighter: Boolean) {
        val map = map ?: return
        val layer = vm.activeLayer() ?: return
        if (pts.isEmpty()) return
        val region = map.regionAt(pts.first().x)
        val l = map.l
        // A page with no text (a sketch page) takes the highlighter as it is drawn.
        if (highlighter && vm.snapHighlights && region == Region.TEXT && map.length > 0) {
            val range = wordsBetween(l.text.layoutInput.text.text, map.offsetAt(pts.first()), map.offsetAt(pts.last())) ?: return
            addHighlight(range.first, range.last + 1)
            return
        }
        val verse = if (region == Region.TEXT) map.verseAt(map.offsetAt(pts.first())) else map.verseAtHeight(pts.first().y)
        val stroke = InkStroke(
            id = vm.newId(), layerId = layer.id, icon = null, book = l.book, chapter = l.chapter, region = region, verse = verse,
            isHighlight = highlighter, color = if (highlighter) vm.highlightColor else vm.penColor,
            width = vm.currentWidth(highlighter), points = map.pack(pts, region, verse),
            version = if (region == Region.TEXT) l.version else "",
        )
        if (!layer.visible) vm.setLayerVisible(layer.id, true)
        vm.addItem(stroke)
        vm.record(Edit(added = listOf(stroke), removed = emptyList()))
    }

    /** Colours the page's text from [from] until [to] (numbers left out) with the highlighter's colour. */
    fun addHighlight(from: Int, to: Int, color: Int = vm.highlightColor): Highlight? {
        val map = map ?: return null
        val layer = vm.activeLayer()
        if (layer == null || layer.locked) {
            layer?.let { vm.message = tr("Layer “{0}” is locked.", it.name) }
            return null
        }
        val entries = map.entries(from, to).takeIf { it.isNotEmpty() } ?: return null
        val h = Highlight(vm.newId(), layer.id, map.l.version, map.l.book, map.l.chapter, color, entries, nowMillis())
        if (!layer.visible) vm.setLayerVisible(layer.id, true)
        vm.addItem(h)
        vm.record(Edit(added = listOf(h), removed = emptyList()))
        return h
    }

    /** Where a stroke stands on the page now, kept until the page is laid out again. */
    fun render(s: InkStroke): StrokeRender? {
        val map = map ?: return null
        if (renderedFor !== map) {
            renders.clear()
            renderedFor = map
        }
        renders[s.id]?.takeIf { it.source === s.points }?.let { return it }
        val pts = map.points(s)
        if (pts.isEmpty()) return null
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            pts.drop(1).forEach { lineTo(it.x, it.y) }
        }
        val flat = FloatArray(pts.size * 2) { i -> if (i % 2 == 0) pts[i / 2].x else pts[i / 2].y }
        val bounds = Rect(pts.minOf { it.x }, pts.minOf { it.y }, pts.maxOf { it.x }, pts.maxOf { it.y })
        return StrokeRender(listOf(path to s.width * map.l.unit), bounds, flat, s.points).also { renders[s.id] = it }
    }

    /** The laid-out points of a render. */
    fun StrokeRender.offsets(): List<Offset> = List(points.size / 2) { Offset(points[it * 2], points[it * 2 + 1]) }

    /** The strokes on the page. */
    fun strokes(): List<InkStroke> = ink?.strokes.orEmpty()

    private fun eraseAt(q: Offset) {
        val map = map ?: return
        val radius = ERASER_DP / 2 * unit
        for (s in strokes()) {
            if (erased.any { it.id == s.id }) continue
            val pts = render(s)?.offsets() ?: continue
            if (distance(q, pts) <= radius + s.width * unit) {
                erased.add(s)
                vm.removeItem(s)
            }
        }
        // A highlight is erased by passing over its words.
        if (map.regionAt(q.x) != Region.TEXT || !map.onText(q)) return
        val at = map.offsetAt(q)
        for (h in ink?.highlights.orEmpty()) {
            if (erased.any { it.id == h.id }) continue
            if (h.entries.any { e -> map.entryRange(e)?.let { at in it || at - 1 in it } == true }) {
                erased.add(h)
                vm.removeItem(h)
            }
        }
    }

    /** How far [q] lies from the line through [pts]. */
    private fun distance(q: Offset, pts: List<Offset>): Float {
        if (pts.size == 1) return (q - pts[0]).getDistance()
        return (1 until pts.size).minOf { i ->
            val a = pts[i - 1]
            val ab = pts[i] - a
            val len = ab.x * ab.x + ab.y * ab.y
            val t = if (len == 0f) 0f else (((q.x - a.x) * ab.x + (q.y - a.y) * ab.y) / len).coerceIn(0f, 1f)
            (q - (a + ab * t)).getDistance()
        }
    }

    // ── Lasso ──

    private fun pick(loop: List<Offset>) {
        if (loop.size < 3) return
        val chosen = strokes().filter { s ->
            val pts = render(s)?.offsets().orEmpty()
            pts.isNotEmpty() && pts.count { inside(it, loop) } * 2 >= pts.size
        }
        if (chosen.isEmpty()) {
            vm.message = tr("Nothing written inside the loop.")
            return
        }
        picked = chosen.mapTo(HashSet()) { it.id }
        pickedBox = chosen.mapNotNull { render(it)?.bounds }.reduce { a, b ->
            Rect(minOf(a.left, b.left), minOf(a.top, b.top), maxOf(a.right, b.right), maxOf(a.bottom, b.bottom))
        }
    }

    fun clearPick() {
        picked = emptySet()
        pickedBox = null
        pickedShift = Offset.Zero
    }

    /** Deletes the picked strokes, as one step. */
    fun deletePicked() {
        val gone = strokes().filter { it.id in picked }
        gone.forEach(vm::removeItem)
        if (gone.isNotEmpty()) vm.record(Edit(added = emptyList(), removed = gone))
        clearPick()
    }

    private fun endLassoMove() {
        val map = map
        val shift = pickedShift
        itemDrag = null
        pickedShift = Offset.Zero
        if (map == null || shift.getDistance() < 1f) return
        val before = strokes().filter { it.id in picked }
        val after = before.mapNotNull { s ->
            val pts = render(s)?.offsets()?.map { it + shift } ?: return@mapNotNull null
            s.copy(points = map.pack(pts, s.region, s.verse))
        }
        after.forEach(vm::addItem)
        vm.record(Edit(added = after, removed = before))
        pickedBox = pickedBox?.translate(shift)
    }

    // ── Pictures and text boxes ──

    /** The page x (px) where a region's own x counts from. */
    fun regionX(region: Region): Float = if (region == Region.RIGHT) Page.COL_W * unit else 0f

    fun imageRect(m: MarginImage) = Rect(regionX(m.region) + m.x * unit, m.y * unit, regionX(m.region) + (m.x + m.width) * unit, (m.y + m.height) * unit)

    /** The corner that resizes a picture or a text box, [q] being near it. */
    private fun nearCorner(r: Rect, q: Offset) = hypot(q.x - r.right, q.y - r.bottom) < CORNER_DP * unit

    private fun startItemDrag(q: Offset): Boolean {
        val map = map ?: return false
        val page = PlacedPage(PageGeometry(map.l.height, map.l), 0f)
        ink?.images?.lastOrNull { imageRect(it).inflate(CORNER_DP / 2 * unit).contains(q) }?.let {
            itemDrag = ImageDrag(page, it, nearCorner(imageRect(it), q), q)
            return true
        }
        return startTextDrag(page, q)
    }

    private fun moveItemDrag(q: Offset) {
        val d = itemDrag
        if (d is ImageDrag) {
            val dx = (q.x - d.start.x) / unit
            val dy = (q.y - d.start.y) / unit
            val o = d.original
            d.current = if (d.resize) {
                val w = (o.width + dx).coerceAtLeast(MIN_ITEM)
                o.copy(width = w, height = o.height * w / o.width)
            } else o.copy(x = o.x + dx, y = (o.y + dy).coerceAtLeast(0f))
            itemDrag = d // the same drag, moved: draws again
            itemMoved++
        } else moveTextDrag(q)
    }

    /** Counts the moves of a dragged item, so the page draws it where it is. */
    var itemMoved by mutableStateOf(0)

    private fun endItemDrag() {
        val d = itemDrag
        itemDrag = null
        if (d is ImageDrag) {
            if (d.current != d.original) {
                vm.addItem(d.current)
                vm.record(Edit(added = listOf(d.current), removed = listOf(d.original)))
            }
        } else endTextDrag(d)
    }

    /** A new text box at the top of what shows of the right margin (or of the text when there is none). */
    fun newTextBox() {
        val map = map ?: return
        val layer = vm.activeLayer() ?: return
        val right = marginRight() >= MIN_ITEM
        val y = ((scroll.value / scale) / unit + 24f).coerceAtMost(map.l.height / unit - 60f)
        textEdit = MarginText(
            vm.newId(), layer.id, map.l.book, map.l.chapter, if (right) Region.RIGHT else Region.TEXT,
            if (right) 12f else Page.COL_PAD, y, if (right) (marginRight() - 24f).coerceAtLeast(MIN_ITEM) else Page.TEXT_W / 2, "",
        )
    }

    // ── Text selection ──

    /** A long press at [p]: selects the word there, or the highlight it is part of. */
    fun startTextSelect(p: Offset): Boolean {
        val map = map ?: return false
        val q = toPage(p)
        if (map.regionAt(q.x) != Region.TEXT) return false
        val at = map.charAt(q) ?: return false
        val text = map.l.text.layoutInput.text.text
        // On the space after a word, that word.
        val word = wordsBetween(text, at, at) ?: wordsBetween(text, at - 1, at - 1) ?: return false
        val h = ink?.highlights?.firstOrNull { h -> h.entries.any { e -> map.entryRange(e)?.let { word.first in it } == true } }
        clearPick()
        selection = if (h != null) {
            val ranges = h.entries.mapNotNull { map.entryRange(it) }
            TextSel(map.l, word, ranges.minOf { it.first }, ranges.maxOf { it.last + 1 }, h)
        } else TextSel(map.l, word, word.first, word.last + 1)
        selecting = true
        return true
    }

    /** The selection follows the press to [p], whole words at a time. */
    fun extendTextSelect(p: Offset) {
        val map = map ?: return
        val sel = selection ?: return
        val at = map.offsetAt(toPage(p))
        val word = wordsBetween(map.l.text.layoutInput.text.text, at, at)
        val from = minOf(sel.anchor.first, word?.first ?: at)
        val to = maxOf(sel.anchor.last + 1, word?.let { it.last + 1 } ?: at)
        selection = sel.copy(start = from, end = to, highlight = sel.highlight?.takeIf { from == sel.start && to == sel.end })
    }

    fun endTextSelect() {
        selecting = false
    }

    /** The verses the selection runs over. */
    fun selectedVerses(): IntRange? {
        val map = map ?: return null
        val sel = selection ?: return null
        return map.verseAt(sel.start)..map.verseAt((sel.end - 1).coerceAtLeast(sel.start))
    }

    /** The note on the selected verses, opened to be typed in. */
    fun noteOnSelection() {
        val verses = selectedVerses() ?: return
        val l = map?.l ?: return
        val had = ink?.notes?.values?.firstOrNull { verses.first in it.verse..it.endVerse }
        vm.noteDraft = if (had != null) NoteDraft(l.book, l.chapter, had.verse, had.text, had.endVerse)
        else NoteDraft(l.book, l.chapter, verses.first, "", verses.last)
        selection = null
    }

    // ── View ──

    /** A pinch by [zoom] around [centroid], and a drag by [pan]. */
    fun transform(centroid: Offset, pan: Offset, zoom: Float) {
        if (zoom != 1f) zoomTo(panel.zoom * zoom, centroid)
        if (pan.y != 0f) scroll.dispatchRawDelta(-pan.y)
        if (pan.x != 0f) panel.panX = (panel.panX - pan.x).coerceIn(0f, (pageW - viewW).coerceAtLeast(0f))
    }

    private fun zoomTo(z: Float, around: Offset) {
        val q = toPage(around)
        val zoom = z.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (zoom == panel.zoom) return
        panel.zoom = zoom
        val target = q.y * fit * zoom - around.y
        scope.launch {
            // The page grows first; the scroll can reach the new place on the next frame.
            withFrameNanos { }
            scroll.scrollTo(target.toInt().coerceAtLeast(0))
        }
    }

    /** A double tap: back to fitting the width, or in to the last zoom, around [p]. */
    fun toggleFit(p: Offset) {
        if (panel.zoom != 1f) {
            panel.lastZoomRel = panel.zoom
            zoomTo(1f, p)
            panel.panX = 0f
        } else zoomTo(panel.lastZoomRel, p)
    }

    /** A tap: on a note, a text box, a verse number or a word. */
    fun onTap(p: Offset) {
        val map = map ?: return
        val q = toPage(p)
        if (selection != null || picked.isNotEmpty()) {
            selection = null
            clearPick()
            return
        }
        val l = map.l
        notes.spots.firstOrNull { it.rect.contains(q) }?.let { spot ->
            val link = spot.linkAt(q, vm.bible.books)
            if (link != null) vm.goTo(index, link.book, link.chapter, link.verse)
            else openNote(spot.note)
            return
        }
        notes.dots.entries.firstOrNull { (_, c) -> (c - q).getDistance() < 12f * unit }?.let { (v, _) ->
            ink?.notes?.get(v)?.let(::openNote)
            return
        }
        textAt(q)?.let {
            textEdit = it
            return
        }
        if (map.regionAt(q.x) != Region.TEXT) return
        val at = map.charAt(q) ?: return
        val number = map.numberAt(at)
        if (number != null) {
            vm.verseSheet = VerseTarget(l.book, l.chapter, number)
            return
        }
        val verse = map.verseAt(at)
        val (text, start) = map.verseText(verse) ?: return
        val word = StudyRepository.words(text).indexOfFirst { at - start in it }.takeIf { it >= 0 } ?: return
        val box = map.boxAt(at)
        val anchor = toView(Offset(box.center.x, box.bottom))
        vm.wordPop = WordPop(index, VerseTarget(l.book, l.chapter, verse, word), coords?.takeIf { it.isAttached }?.localToWindow(anchor) ?: anchor)
    }

    private fun openNote(n: TypedNote) {
        val l = map?.l ?: return
        vm.noteDraft = NoteDraft(l.book, l.chapter, n.verse, n.text, n.endVerse)
    }

    companion object {
        /** A touch this soon after the pen lifted is the hand resting on the page. */
        const val PALM_MS = 600L
        const val GRIP_DP = 12f
        const val ERASER_DP = 18f
        const val CORNER_DP = 20f
        /** A hand that moved less than this taps. */
        const val HAND_SLOP_DP = 8f
        /** The smallest picture or text box, in page units. */
        const val MIN_ITEM = 40f
        const val MIN_ZOOM = 0.5f
        const val MAX_ZOOM = 4f
    }
}
