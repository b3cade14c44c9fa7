package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One reading panel's state — its book/chapter/version plus pinch-zoom & pan and
 * back/forward history. */
class PanelState(book: Int, chapter: Int) {
    var book by mutableIntStateOf(book)
    var chapter by mutableIntStateOf(chapter)
    var version by mutableStateOf("KJV")
    var zoom by mutableFloatStateOf(1f)
    var panX by mutableFloatStateOf(0f)
    var panY by mutableFloatStateOf(0f)
    var pendingVerse by mutableStateOf<Int?>(null)
    /**
     * Unlike the other fields, glowNext and resume are plain fields, so writing them does not
     * trigger recomposition.
     */
    var glowNext = false
    /**
     * 0 until a viewport size is stored.
     */
    var viewW by mutableFloatStateOf(0f) // viewport size
    var viewH by mutableFloatStateOf(0f)
    var resume: ScrollPos? = null        // saved scroll position
    var topVerse by mutableIntStateOf(1) // topmost verse on screen
    var seenTo by mutableIntStateOf(0)
    var navGen by mutableIntStateOf(0)
    val back = mutableStateListOf<Place>()
    val forward = mutableStateListOf<Place>()
    /** Remembered zoom per orientation ("land" / "port"). */
    val zoomRel = mutableMapOf("land" to 1f, "port" to 1f)
    var lastZoomRel = 2f

    /**
     * Records the topmost visible verse, not pendingVerse.
     */
    fun here() = Place(book, chapter, topVerse)
}
