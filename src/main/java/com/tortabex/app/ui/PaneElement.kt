package com.tortabex.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement

/** Modifier element that drives a PaneNode with its backdrop and corner. */
private data class PaneElement(
    val backdrop: Backdrop,
    val corner: Float,
) : ModifierNodeElement<PaneNode>() {
    /**
     * The node is built once. Later changes reach it through update.
     */
    override fun create() = PaneNode(backdrop, corner)

    /**
     * Runs when this data-class element differs from the previous one in backdrop or corner.
     */
    override fun update(node: PaneNode) {
        node.leave() // release the old backdrop before taking the new one
        node.backdrop = backdrop
        node.corner = corner
    }
}

/** Publishes the modified node's on-screen bounds to the Backdrop as a rounded-rect
 * pane. Leaves when the node detaches. */
private class PaneNode(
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

/** Publishes this element's bounds to [backdrop] as a pane with the given [corner] radius in px. */
internal fun Modifier.pane(backdrop: Backdrop, corner: Float): Modifier = this then PaneElement(backdrop, corner)
