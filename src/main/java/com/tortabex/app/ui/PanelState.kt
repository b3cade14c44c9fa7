package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tortabex.app.model.TextSize

/** One independently-navigable reading panel. */
class PanelState(book: Int, chapter: Int) {
    /**
     * Null until a size is assigned to this panel.
     */
    var textSize by mutableStateOf<TextSize?>(null)
    var book by mutableIntStateOf(book)
    var chapter by mutableIntStateOf(chapter)
    /** The panel's own version. */
    var version by mutableStateOf("KJV")
    /**
     * Starts at 1f with both pans at 0f: no scaling or offset until changed.
     */
    var zoom by mutableFloatStateOf(1f)
    var panX by mutableFloatStateOf(0f)
    var panY by mutableFloatStateOf(0f)
    /** Verse to go to once the chapter is shown; null when none is pending. */
    var pendingVerse by mutableStateOf<Int?>(null)
    /**
     * One-shot flag: glow the next target reached.
     * Unlike the other fields, glowNext and resume are plain fields, so writing them does not
     * trigger recomposition.
     */
    var glowNext = false
    /** Own viewport size; 0 until measured. */
    var viewW by mutableFloatStateOf(0f)
    /**
     * Measured together with viewW; 0 until then.
     */
    var viewH by mutableFloatStateOf(0f)
    /** Scroll position to restore, or null. */
    var resume: ScrollPos? = null
    /** Verse nearest the top of the viewport (1-based). */
    var topVerse by mutableIntStateOf(1)
    /** The furthest verse brought into view. */
    var seenTo by mutableIntStateOf(0)
    /** Navigation generation counter. */
    var navGen by mutableIntStateOf(0)

    /** History stacks of places. */
    val back = mutableStateListOf<Place>()

    /**
     * Counterpart of [back]; both start empty.
     */
    val forward = mutableStateListOf<Place>()

    /**
     * Uses topVerse, not pendingVerse, so the place recorded is the verse actually at the top of
     * the viewport.
     */
    fun here() = Place(book, chapter, topVerse)

    /** Relative zoom per orientation. */
    val zoomRel = mutableMapOf("land" to 1f, "port" to 1f)
    var lastZoomRel = 2f
}
