package com.tortabex.app.ui

import com.tortabex.app.model.InkStroke

/** Study-pane ink is keyed with NEGATIVE `book` indices so it can never collide with
 *  scripture books. */
object StudyInk {
    const val DICTIONARY = -1; const val TOPIC = -2
    const val COMMENTARY = -3
    const val NAME = -4
    const val CROSSREF = -5
    const val INTRO = -6
    const val CUSTOM = -8
    const val SYMBOL = -9
    const val AZ = -11
    fun isStudy(book: Int) = book < 0
    /** Sentinel in the third point of a three-value highlighter stroke that marks it as a
     *  range mark rather than drawn ink. */
    const val RANGE = -7777f
    /**
     * A range mark needs a highlighter stroke of exactly three points whose third is RANGE.
     */
    fun isRange(s: InkStroke) =
        s.isHighlight && s.points.size == 3 && s.points[2] == RANGE
}
