/*
 * Draws the layers of a reading page in canvas coordinates, where x = 0 is the left edge of the
 * text column and every size is scaled by the layout's unit. drawMargins paints the margin paper
 * and its grips. drawUnderText paints what sits beneath the words, and drawOverText paints the
 * person's own content above them. In exportPage, drawUnderText runs inside drawPage and
 * drawOverText runs after it, using a controller made for the export. Selection, drags and live
 * strokes are therefore read only from whichever controller is passed in.
 */
package com.tortabex.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.tortabex.app.model.Tool

/** The margins' paper beside the text column, and the grips that resize them. */
internal fun DrawScope.drawMargins(ctl: ReaderController, l: ChapterLayout, theme: PageTheme, viewTop: Float, viewHeight: Float) {
    // Margin widths come from the controller in layout units and are scaled here to px. The left
    // margin lies at negative x, left of the column.
    val left = ctl.marginLeft() * l.unit
    val right = ctl.marginRight() * l.unit
    val col = Page.COL_W * l.unit
    if (left > 0f) drawRect(theme.margin, Offset(-left, 0f), Size(left, l.height))
    if (right > 0f) drawRect(theme.margin, Offset(col, 0f), Size(right, l.height))
    // The grips sit at the middle of the visible part rather than of the page; for example,
    // viewTop 1000 and viewHeight 800 put them at y 1400.
    val mid = viewTop + viewHeight / 2
    val grip = Size(4f * l.unit, 44f * l.unit)
    // There is one grip on each margin's outer edge, centred on that line. With a zero margin, the
    // grip sits on the column's edge.
    for (x in listOf(-left, col + right)) {
        drawRoundRect(theme.rule, Offset(x - grip.width / 2, mid - grip.height / 2), grip, CornerRadius(grip.width / 2))
    }
}

/** What lies under the text: highlights, the selection, the glow of a verse just gone to. */
internal fun DrawScope.drawUnderText(ctl: ReaderController, map: PageMap, ink: PageInk?, theme: PageTheme) {
    for (h in ink?.highlights.orEmpty()) {
        // Highlights use alpha 0.5 on a dark theme and 0.55 otherwise.
        val color = Color(h.color).copy(alpha = if (theme.dark) 0.5f else 0.55f)
        // An entry whose range is not on this page is skipped. rangeRects takes an exclusive end,
        // hence last + 1.
        for (e in h.entries) map.entryRange(e)?.let { r -> map.rangeRects(r.first, r.last + 1).forEach { drawRect(color, it.topLeft, it.size) } }
    }
    // Highlights made over another version underline the verses they were on.
    for ((_, list) in ink?.otherHighlights.orEmpty()) for (h in list) for (e in h.entries) {
        // Verses not laid out on this page are skipped. The underline sits 2 units above the
        // bottom of each line rect, 2.5 units thick.
        val (text, start) = map.verseText(e.verse) ?: continue
        map.rangeRects(start, start + text.length).forEach {
            drawLine(Color(h.color), Offset(it.left, it.bottom - 2f * map.l.unit), Offset(it.right, it.bottom - 2f * map.l.unit), 2.5f * map.l.unit)
        }
    }
    ctl.selection?.let { sel ->
        map.rangeRects(sel.start, sel.end).forEach { drawRect(theme.accent.copy(alpha = 0.22f), it.topLeft, it.size) }
    }
    ctl.glowAt?.let { verse ->
        val (text, start) = map.verseText(verse) ?: return@let
        // The glow runs from the verse's start in the layout's verse list, or from the text start
        // when it is not listed, to the end of the text. Its alpha scales with ctl.glow.
        val from = map.l.verses.firstOrNull { it.first == verse }?.second ?: start
        map.rangeRects(from, start + text.length).forEach { drawRect(theme.accent.copy(alpha = 0.3f * ctl.glow.value), it.topLeft, it.size) }
    }
}

/** The person's own over the page: pictures, text boxes, ink, notes, note dots and bookmarks, and the stroke being written. */
internal fun DrawScope.drawOverText(
    ctl: ReaderController, map: PageMap, ink: PageInk?, theme: PageTheme, measurer: TextMeasurer,
    bitmaps: Map<String, ImageBitmap?>, vm: StudyViewModel,
) {
    val u = map.l.unit
    @Suppress("UNUSED_VARIABLE") val moved = ctl.itemMoved // a dragged item draws again where it is
    val dragged = ctl.itemDrag
    for (m in ink?.images.orEmpty()) {
        // A dragged image is drawn at its current drag position, matched by id against the drag's
        // original. Other images draw where they are stored.
        val shown = (dragged as? ImageDrag)?.takeIf { it.original.id == m.id }?.current ?: m
        val r = ctl.imageRect(shown)
        val bitmap = bitmaps[m.file]
        // A bitmap that is not loaded yet draws as an outlined box of the image's size.
        if (bitmap != null) {
            drawImage(bitmap, dstOffset = IntOffset(r.left.toInt(), r.top.toInt()), dstSize = IntSize(r.width.toInt(), r.height.toInt()))
        } else drawRect(theme.rule, r.topLeft, r.size, style = Stroke(1f * u))
    }
    val draggedText = ctl.draggedText()
    for (t in ink?.texts.orEmpty()) {
        val shown = draggedText?.takeIf { it.id == t.id } ?: t
        val x = ctl.regionX(shown.region) + shown.x * u
        // Type is drawn at 0.8 of the stored size in sp and wrapped to the box width, which is
        // kept at least 1 px.
        val laid = measurer.measure(
            shown.text, TextStyle(color = Color(shown.color), fontFamily = uiFont, fontSize = (shown.size * 0.8f).sp),
            constraints = Constraints(maxWidth = (shown.width * u).toInt().coerceAtLeast(1)),
        )
        // Each box's measured height is stored in ctl.textHeights under the stored text's id on
        // every draw.
        ctl.textHeights[t.id] = laid.size.height.toFloat()
        drawText(laid, topLeft = Offset(x, shown.y * u))
        // Only the dragged box gets an outline. The identity check matches the object that
        // draggedText returned.
        if (shown === draggedText) drawRect(theme.accent, Offset(x, shown.y * u), Size(shown.width * u, laid.size.height.toFloat()), style = Stroke(1f * u))
    }
    val shift = ctl.pickedShift
    for (s in ctl.strokes()) {
        // Strokes that the controller cannot render are skipped.
        val r = ctl.render(s) ?: continue
        val picked = s.id in ctl.picked
        // Picked strokes are drawn moved by pickedShift whenever that shift is not zero.
        val pts = with(ctl) { r.offsets() }.let { if (picked && shift != Offset.Zero) it.map { p -> p + shift } else it }
        drawInkLine(pts, Color(s.color), s.width * u, s.isHighlight, picked)
    }
    for (spot in ctl.notes.spots) {
        val r = spot.rect
        // Each note card is drawn as an opaque page-coloured fill, then a faint accent tint and a
        // thin accent border. The header is inset by the card padding, and the body sits below the
        // header's height plus a gap.
        drawRoundRect(theme.page, r.topLeft, r.size, CornerRadius(10f * u))
        drawRoundRect(theme.accent.copy(alpha = 0.08f), r.topLeft, r.size, CornerRadius(10f * u))
        drawRoundRect(theme.accent.copy(alpha = 0.35f), r.topLeft, r.size, CornerRadius(10f * u), style = Stroke(1f * u))
        drawText(spot.card.header, topLeft = Offset(r.left + NoteCardText.PAD, r.top + NoteCardText.PAD))
        drawText(spot.card.body, topLeft = Offset(r.left + NoteCardText.PAD, r.top + NoteCardText.PAD + spot.card.header.size.height + NoteCardText.GAP))
    }
    for ((_, c) in ctl.notes.dots) drawCircle(theme.accent, 5f * u, c)
    for (v in ink?.bookmarks.orEmpty()) {
        // A bookmark ribbon is 10 units wide and 20 units tall. It hangs from 20 units above the
        // verse baseline, starting 34 units left of the text, with a 5-unit notch cut into its
        // foot.
        val top = map.verseBaseline(v) - 20f * u
        val x = map.textLeft - 34f * u
        val ribbon = Path().apply {
            moveTo(x, top); lineTo(x + 10f * u, top); lineTo(x + 10f * u, top + 20f * u)
            lineTo(x + 5f * u, top + 15f * u); lineTo(x, top + 20f * u); close()
        }
        drawPath(ribbon, Color(0xFFD84315))
    }
    ctl.liveTool?.let { t ->
        val hl = t == Tool.HIGHLIGHTER
        val color = when (t) {
            Tool.LASSO -> theme.accent
            Tool.ERASER, Tool.SELECT -> Color.Transparent
            else -> Color(if (hl) vm.highlightColor else vm.penColor)
        }
        val width = if (t == Tool.LASSO) 1.5f else vm.currentWidth(hl)
        // No live line is drawn while an item is being dragged.
        if (ctl.itemDrag == null) drawInkLine(ctl.live.toList(), color, width * u, hl, false)
    }
    ctl.pickedBox?.let { b ->
        translate(shift.x, shift.y) {
            drawRoundRect(theme.accent.copy(alpha = 0.6f), b.topLeft - Offset(6f * u, 6f * u), Size(b.width + 12f * u, b.height + 12f * u),
                CornerRadius(6f * u), style = Stroke(1.2f * u))
        }
    }
}
