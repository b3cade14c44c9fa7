package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.tortabex.app.model.Edit
import com.tortabex.app.model.MarginText
import kotlin.math.hypot

/**
 * current starts as original; original is a val, so the starting value stays available.
 */
private class TextDrag(val page: PlacedPage, val original: MarginText, val resize: Boolean, val start: Offset) { var current: MarginText = original }

/** Where a text box stands on the page (px), as tall as its text was last drawn. */
internal fun ReaderController.textRect(t: MarginText): Rect {
    val u = map?.l?.unit ?: density
    val x = regionX(t.region) + t.x * u
    return Rect(x, t.y * u, x + t.width * u, t.y * u + (textHeights[t.id] ?: (t.size * 1.4f * u)))
}

/** The text box at [q], the topmost first. */
internal fun ReaderController.textAt(q: Offset): MarginText? = ink?.texts?.lastOrNull { textRect(it).contains(q) }

/** Starts dragging the text box at [q]: by its lower right corner it widens, elsewhere it moves. */
internal fun ReaderController.startTextDrag(page: PlacedPage, q: Offset): Boolean {
    val u = map?.l?.unit ?: density
    val t = ink?.texts?.lastOrNull { textRect(it).inflate(ReaderController.CORNER_DP / 2 * u).contains(q) } ?: return false
    val r = textRect(t)
    itemDrag = TextDrag(page, t, hypot(q.x - r.right, q.y - r.bottom) < ReaderController.CORNER_DP * u, q)
    return true
}

internal fun ReaderController.moveTextDrag(q: Offset) {
    val d = itemDrag as? TextDrag ?: return
    val u = map?.l?.unit ?: density
    val o = d.original
    d.current = if (d.resize) o.copy(width = (o.width + (q.x - d.start.x) / u).coerceAtLeast(ReaderController.MIN_ITEM))
    else o.copy(x = o.x + (q.x - d.start.x) / u, y = (o.y + (q.y - d.start.y) / u).coerceAtLeast(0f))
    itemMoved++
}

/** The drag ended: a moved or widened text box is kept, as one step. */
internal fun ReaderController.endTextDrag(drag: Any?) {
    val d = drag as? TextDrag ?: return
    if (d.current == d.original) return
    vm.addItem(d.current)
    vm.record(Edit(added = listOf(d.current), removed = listOf(d.original)))
}

/** The text box being dragged, where it is now. */
internal fun ReaderController.draggedText(): MarginText? = (itemDrag as? TextDrag)?.current
