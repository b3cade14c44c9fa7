package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** A captured image of the page under the reading pane, for the frosted window to draw from. */
class FrostSource {
    /**
     * Null until a page image has been captured, so anything reading it must allow for there being
     * none yet.
     */
    internal var page: GraphicsLayer? = null

    /** Window-local top-left of the text area. */
    internal var origin by mutableStateOf(Offset.Zero)
}
