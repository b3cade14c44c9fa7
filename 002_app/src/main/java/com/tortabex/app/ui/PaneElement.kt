package com.tortabex.app.ui

import androidx.compose.ui.Modifier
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

/** Publishes this element's bounds to [backdrop] as a pane with the given [corner] radius in px. */
internal fun Modifier.pane(backdrop: Backdrop, corner: Float): Modifier = this then PaneElement(backdrop, corner)
