package com.tortabex.app.ui

import androidx.compose.ui.text.TextLayoutResult
import com.tortabex.app.data.Illustration
import com.tortabex.app.data.RefLink

/** A section heading block in the pane, placed before a given line. */
class HeadingBlock(
    val beforeLine: Int,
    val lines: List<TextLayoutResult>,
    val height: Float,
    /** Per line, the Bible-reference links on it. */
    val links: Map<Int, List<RefLink>> = emptyMap(),
    /** A picture drawn across the block, between the head and the caption beneath it. */
    val picture: Illustration? = null,
    /** The index of the first caption line drawn below the picture rather than above it. */
    val pictureAfter: Int = 0,
    /** The picture's height, the gap it opens in the caption. */
    val pictureHeight: Float = 0f,
    val noteVerse: Int = 0,
) {
    /**
     * With no picture every line counts as head text. With a picture and pictureAfter 2, lines 0
     * and 1 sit above it and lines 2 onward are caption.
     */
    fun isCaption(i: Int) = picture != null && i >= pictureAfter

    companion object {
        const val TOP_PAD = 30f
        const val FIRST_TOP_PAD = 6f
        const val BOTTOM_PAD = 12f
        const val GAP = 4f
        const val PICTURE_TOP = 14f
        const val PICTURE_BOTTOM = 10f
        const val CAPTION_BOTTOM = 14f
    }
}
