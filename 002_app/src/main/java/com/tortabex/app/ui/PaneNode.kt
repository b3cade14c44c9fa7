package com.tortabex.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.GlobalPositionAwareModifierNode

/** Publishes the modified node's on-screen bounds to the Backdrop as a rounded-rect
 * pane. Leaves when the node detaches. */
internal class PaneNode(
    var backdrop: Backdrop,
    var corner: Float,
) : Modifier.Node(), GlobalPositionAwareModifierNode {
    private var pane: Pane? = null

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        if (!isAttached) return
        // If either corner cannot be placed on screen, the last published pane stays as it was.
        val tl = coordinates.onScreen(Offset.Zero) ?: return
        val br = coordinates.onScreen(Offset(coordinates.size.width.toFloat(), coordinates.size.height.toFloat())) ?: return
        val r = Rect(tl, br)
        // Unchanged bounds keep the same Pane, so the backdrop's list is not rewritten on every
        // layout pass.
        if (r == pane?.rect) return
        // The old pane is removed first, so this node never has two entries in the list.
        leave()
        val p = Pane(r, corner)
        backdrop.panes.add(p)
        pane = p
    }

    override fun onDetach() = leave()

    fun leave() {
        pane?.let { backdrop.panes.remove(it) }
        pane = null
    }
}
