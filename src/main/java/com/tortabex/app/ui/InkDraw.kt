package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** How strongly a highlighter colours what lies under it. */
internal const val HIGHLIGHT_ALPHA = 0.38f

/**
 * Draws a stroke through [points], [width] px wide: a pen line with round ends, or a flat
 * see-through highlighter band; a single point is a dot. A [picked] stroke gets a halo.
 */
internal fun DrawScope.drawInkLine(points: List<Offset>, color: Color, width: Float, highlighter: Boolean, picked: Boolean) {
    if (points.isEmpty()) return
    val ink = if (highlighter) color.copy(alpha = HIGHLIGHT_ALPHA) else color
    if (points.size == 1) {
        if (picked) drawCircle(PICKED, width / 2 + 4f, points[0])
        drawCircle(ink, width / 2, points[0])
        return
    }
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    if (picked) drawPath(path, PICKED, style = Stroke(width + 8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path, ink, style = Stroke(width, cap = if (highlighter) StrokeCap.Square else StrokeCap.Round, join = StrokeJoin.Round))
}

private val PICKED = Color(0x553D8BFD)

/**
 * Follows the stylus side button: a stylus (or its eraser end) pressing with its second button held
 * has the side button down. Runs on the first pass, before the gestures that read [StylusState].
 */
internal suspend fun PointerInputScope.watchSideButton() = awaitPointerEventScope {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.changes.any { it.type == PointerType.Stylus || it.type == PointerType.Eraser }) {
            StylusState.sideButtonHeld = e.buttons.isSecondaryPressed
        }
    }
}
