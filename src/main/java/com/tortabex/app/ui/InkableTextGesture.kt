package com.tortabex.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import com.tortabex.app.data.CommentaryName
import com.tortabex.app.data.Passage
import com.tortabex.app.data.RefLinks
import com.tortabex.app.model.BookInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

import com.tortabex.app.model.Edit
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Region
import com.tortabex.app.model.Tool

/**
 * One pen, highlighter, eraser or lasso gesture over a verse's text.
 *  • Pen / highlighter — the drag becomes a new stroke on the active layer (the highlighter
 *    can snap to whole words).
 *  • Eraser — every stroke the drag passes over is removed, as one undoable edit.
 *  • Lasso — the strokes mostly inside the drawn loop are picked.
 * A finger only draws when finger drawing is on; a second finger cancels the stroke.
 */
private suspend fun AwaitPointerEventScope.inkableTextGesture(
    vm: StudyViewModel, live: MutableList<Offset>, strokes: List<InkStroke>, doc: InkDoc,
    layout: MutableState<TextLayoutResult?>,
    picked: MutableState<Set<Long>>, pickedTop: MutableState<Offset>, pickedBottom: MutableState<Float>,
    liveTool: MutableState<Tool?>
) {
    // The Initial pass with requireUnconsumed = false sees the down before the scrolling text
    // beneath it can claim it.
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val isPen = first.type == PointerType.Stylus || first.type == PointerType.Eraser
    // Stylus use is reported even when ink is locked or the tool ends up not drawing.
    if (isPen) vm.stylusUsed()
    // Locked ink ignores every gesture; a finger draws only with finger drawing turned on.
    if (vm.inkLocked) return
    if (!isPen && !vm.fingerDraw) return
    val tool = when {
        first.type == PointerType.Eraser ||
            (isPen && StylusState.sideButtonHeld && vm.sideButton.tool == Tool.ERASER) -> Tool.ERASER
        isPen && StylusState.sideButtonHeld && vm.sideButton.tool == Tool.LASSO -> Tool.LASSO
        vm.tool == Tool.PEN || vm.tool == Tool.HIGHLIGHTER ||
            vm.tool == Tool.ERASER || vm.tool == Tool.LASSO -> vm.tool
        else -> return                          // other tools don't draw
    }
    picked.value = emptySet()
    val result = layout.value ?: return
    val activeLayer = vm.activeLayer()

    // Eraser and lasso still run with no active layer or a locked one; only new strokes need an
    // unlocked layer.
    if (tool != Tool.ERASER && tool != Tool.LASSO && (activeLayer == null || activeLayer.locked)) {
        activeLayer?.let { vm.message = tr("Layer “{0}” is locked.", it.name) }
        return
    }
    live.clear(); live.add(first.position); liveTool.value = tool
    val erased = mutableListOf<InkStroke>()

    fun eraseAt(p: Offset) {
        // 18 dp across, so a stroke is hit when one of its points lies within 9 dp plus the
        // stroke's width of the pointer.
        val radius = (18.dp.toPx()) / 2f
        val off = result.getOffsetForPosition(p)
        for (s in strokes.toList()) {
            // Strokes already erased in this gesture are skipped, so each is removed and recorded
            // once.
            if (s.verse != doc.verse || erased.contains(s)) continue
            val hit = if (StudyInk.isRange(s))
                // a highlight is erased by passing over it
                off >= s.points[0].toInt() && off < s.points[1].toInt() &&
                    result.getBoundingBox(off.coerceAtMost(result.layoutInput.text.length - 1)).contains(p)
            else drawnPoints(result, s).any { hypot(it.x - p.x, it.y - p.y) <= radius + s.width }
            if (hit) { erased.add(s); vm.removeItem(s) }
        }
    }
    if (tool == Tool.ERASER) eraseAt(first.position)
    val sweep = when (tool) {
        Tool.PEN -> WritingSound.Texture.PEN
        Tool.HIGHLIGHTER -> WritingSound.Texture.HIGHLIGHTER
        Tool.ERASER -> WritingSound.Texture.ERASER
        else -> null
    }
    if (sweep != null) vm.sound.start(sweep, first.position.x, first.position.y, first.uptimeMillis)
    // Set once the pointer has moved past half the touch slop.
    var strokeDrawn = false

    // Second finger landed → it's a scroll, not a stroke: release and let the view pan.
    // Only finger drawing can collide like this; a stylus owns the screen while it writes.
    fun fingerGestureCommitted(changes: List<PointerInputChange>): Boolean {
        if (isPen || strokeDrawn) return false
        if (changes.count { it.pressed } < 2) return false
        live.clear(); vm.sound.stop()
        return true
    }

    awaitDrag@ while (true) {
        val pass = awaitPointerEvent(PointerEventPass.Initial)
        val change = pass.changes.firstOrNull { it.id == first.id } ?: break
        if (!change.pressed) break
        if (fingerGestureCommitted(pass.changes)) break@awaitDrag
        // Until the pointer moves half the touch slop, events are left unconsumed so a pan can
        // still take over.
        if (!strokeDrawn &&
            (change.position - first.position).getDistance() < viewConfiguration.touchSlop / 2f) continue
        strokeDrawn = true

        change.consume()
        if (tool == Tool.ERASER) eraseAt(change.position)
        sweep?.let { vm.sound.move(change.position.x, change.position.y, change.pressure, change.uptimeMillis, density) }
        // Skip samples that barely moved from the last kept point.
        if (live.isNotEmpty() && (change.position - live.last()).getDistance() < 1.5f) continue
        live.add(change.position)
    }
    liveTool.value = null; vm.sound.stop(); val pts = live.toList(); live.clear()

    // The lasso loop is over — pick the strokes it enclosed.
    if (tool == Tool.LASSO) {
        // A loop needs at least three points
        if (pts.size < 3) return
        fun isPicked(p: Offset) = inside(p, pts)
        val touched = strokes.filter { s ->
            s.verse == doc.verse && run {
                // A range stroke is probed at its first character; a drawn stroke by its points
                val probes = if (StudyInk.isRange(s))
                    // The index is clamped to 0 for empty text, where length - 1 is negative.
                    listOf(result.getBoundingBox(s.points[0].toInt().coerceIn(0, (result.layoutInput.text.length - 1).coerceAtLeast(0))).center)
                else drawnPoints(result, s)
                // At least half the probes must be inside: 3 of 5 gives 6 >= 5 and picks; 2 of 5
                // gives 4 < 5 and does not.
                probes.isNotEmpty() && probes.count { isPicked(it) } * 2 >= probes.size
            }
        }
        picked.value = touched.mapTo(HashSet()) { it.id }
        // The loop's bounding box places the selection controls: top-left corner here, bottom edge
        // below.
        pickedTop.value = Offset(pts.minOf { it.x }, pts.minOf { it.y })
        pickedBottom.value = pts.maxOf { it.y }
        if (touched.isEmpty()) vm.message = tr("Nothing written inside the loop.")
        return
    }

    if (tool == Tool.ERASER) {
        // One gesture, one undo.
        if (erased.isNotEmpty()) vm.record(Edit(added = emptyList(), removed = erased))
        return
    }
    // A tap that never passed the slop adds no stroke.
    if (!strokeDrawn || activeLayer == null) return
    val stroke = if (tool == Tool.HIGHLIGHTER && vm.snapHighlights) {
        // The word range is inclusive, but the stored end is exclusive: words at 10..14 store 10
        // and 15. No word under the drag adds nothing.
        val range = wordRange(result, pts.first(), pts.last()) ?: return
        InkStroke(
            id = vm.newId(), layerId = activeLayer.id, icon = null, book = doc.book, chapter = doc.chapter,
            region = Region.RIGHT, verse = doc.verse,
            isHighlight = true, color = vm.highlightColor, width = 0f,
            // Start and end character offsets of the covered words, then the range marker
            points = floatArrayOf(range.first.toFloat(), (range.last + 1).toFloat(), StudyInk.RANGE)
        )
    } else run {
        // Three floats per point, the anchor's character offset then dx and dy, so 40 points take
        // 120 floats.
        val packed = FloatArray(pts.size * 3)
        pts.forEachIndexed { i, p ->
            val (o, dx, dy) = anchor(result, p)
            packed[i * 3] = o.toFloat(); packed[i * 3 + 1] = dx; packed[i * 3 + 2] = dy
        }
        val hl = tool == Tool.HIGHLIGHTER
        InkStroke(
            id = vm.newId(), layerId = activeLayer.id, icon = null, book = doc.book, chapter = doc.chapter,
            region = Region.RIGHT, verse = doc.verse,
            isHighlight = hl, color = if (hl) vm.highlightColor else vm.penColor,
            width = vm.currentWidth(hl), points = packed
        )
    }
    // Drawing on a hidden layer makes it visible
    if (!activeLayer.visible) vm.setLayerVisible(activeLayer.id, true)
    // The stroke is added and recorded as one edit, so a single undo removes it.
    vm.addItem(stroke); vm.record(Edit(added = listOf(stroke), removed = emptyList()))
}

/**
 * A study text (a commentary paragraph, an article) that can be written on. Bible references in it
 * are links when [book] lists the books to find them by; [nameSpans] mark the Bible names in it.
 * Ink written over it is kept for [doc], and drawn again wherever the text shows.
 */
@Composable
fun StudyText(
    text: String,
    onRef: (Passage) -> Unit,
    modifier: Modifier = Modifier,
    vm: StudyViewModel,
    doc: InkDoc,
    book: List<BookInfo>? = null,
    nameSpans: List<CommentaryName> = emptyList(),
    onName: (Long) -> Unit = {},
) {
    val links = remember(text, book) { book?.let { RefLinks.find(text, it) }.orEmpty() }
    val accent = MaterialTheme.colorScheme.primary
    val styled = remember(text, links, nameSpans, accent) {
        buildAnnotatedString {
            append(text)
            for (l in links) addStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline), l.start, l.end)
            for (n in nameSpans) {
                val from = n.range.first.coerceIn(0, text.length)
                addStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold), from, (n.range.last + 1).coerceIn(from, text.length))
            }
        }
    }
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val strokes by produceState(emptyList<InkStroke>(), doc, vm.inkChanges) {
        value = withContext(Dispatchers.IO) { vm.studyInk(doc) }
    }
    val live = remember { mutableStateListOf<Offset>() }
    val picked = remember { mutableStateOf(emptySet<Long>()) }
    val pickedTop = remember { mutableStateOf(Offset.Zero) }
    val pickedBottom = remember { mutableStateOf(0f) }
    val liveTool = remember { mutableStateOf<Tool?>(null) }
    Box(modifier) {
        Text(
            styled,
            style = MaterialTheme.typography.bodyLarge,
            onTextLayout = { layout.value = it },
            modifier = Modifier
                .pointerInput(Unit) { watchSideButton() }
                .pointerInput(doc, strokes) {
                    awaitEachGesture { inkableTextGesture(vm, live, strokes, doc, layout, picked, pickedTop, pickedBottom, liveTool) }
                }
                .pointerInput(links, nameSpans) {
                    detectTapGestures { p ->
                        val at = layout.value?.getOffsetForPosition(p) ?: return@detectTapGestures
                        val link = links.firstOrNull { at >= it.start && at < it.end }
                        if (link != null) onRef(link.passage)
                        else nameSpans.firstOrNull { at in it.range }?.let { onName(it.id) }
                    }
                }
                .drawWithContent {
                    val r = layout.value
                    val length = r?.layoutInput?.text?.length ?: 0
                    // Snapped highlights lie under the text, drawn strokes over it.
                    if (r != null) for (s in strokes) if (StudyInk.isRange(s)) {
                        val from = s.points[0].toInt().coerceIn(0, length)
                        drawPath(r.getPathForRange(from, s.points[1].toInt().coerceIn(from, length)), Color(s.color).copy(alpha = HIGHLIGHT_ALPHA))
                    }
                    drawContent()
                    if (r != null) for (s in strokes) if (!StudyInk.isRange(s)) {
                        drawInkLine(drawnPoints(r, s), Color(s.color), s.width * density, s.isHighlight, s.id in picked.value)
                    }
                    liveTool.value?.let { t ->
                        val hl = t == Tool.HIGHLIGHTER
                        val color = when (t) {
                            Tool.LASSO -> Color.Gray
                            Tool.ERASER -> Color.Gray.copy(alpha = 0.4f)
                            else -> Color(if (hl) vm.highlightColor else vm.penColor)
                        }
                        drawInkLine(live.toList(), color, (if (t == Tool.LASSO || t == Tool.ERASER) 1.5f else vm.currentWidth(hl)) * density, hl, false)
                    }
                },
        )
        if (picked.value.isNotEmpty()) {
            Surface(
                Modifier.offset { IntOffset(pickedTop.value.x.toInt(), pickedBottom.value.toInt()) },
                shape = MaterialTheme.shapes.small, tonalElevation = 3.dp, shadowElevation = 3.dp,
            ) {
                Row {
                    TextButton(onClick = {
                        val gone = strokes.filter { it.id in picked.value }
                        gone.forEach(vm::removeItem)
                        if (gone.isNotEmpty()) vm.record(Edit(added = emptyList(), removed = gone))
                        picked.value = emptySet()
                    }) { Text(tr("Delete")) }
                    TextButton(onClick = { picked.value = emptySet() }) { Text(tr("Done")) }
                }
            }
        }
    }
}
