/*
 * Holds one margin-image drag, with resize marking which kind of drag it is.
 */
package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import com.tortabex.app.model.MarginImage

internal class ImageDrag(
    val page: PlacedPage,
    val original: MarginImage,
    val resize: Boolean,
    val start: Offset,
) {
    /**
     * Begins as original and is reassigned as the drag changes the image.
     */
    var current: MarginImage = original
}
