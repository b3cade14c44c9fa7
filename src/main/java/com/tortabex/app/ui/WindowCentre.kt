package com.tortabex.app.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** A Popup position that centres its content in the whole window instead of anchoring
 *  it to the control that opened it. */
internal object WindowCentre : PopupPositionProvider {
    /**
     * Anchor bounds and layout direction are ignored. Clamping at 0 keeps the top-left corner on
     * screen: 1200-wide content in a 1080-wide window gives -60, becoming 0, so overflow spills
     * right.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0),
        y = ((windowSize.height - popupContentSize.height) / 2).coerceAtLeast(0),
    )
}
