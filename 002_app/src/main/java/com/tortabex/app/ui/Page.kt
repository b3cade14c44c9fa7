package com.tortabex.app.ui

/** Fixed metrics of the reading page canvas. */
object Page {
    /** Canvas padding around the text column. */
    const val COL_PAD = 56f
    /** Text column width, and the content column: the text column plus
     *  horizontal padding. */
    const val TEXT_W = 640f
    /**
     * 640 + 2 × 56 = 752.
     */
    const val COL_W = TEXT_W + 2 * COL_PAD
    /** Width of the notes margin panel. */
    const val MARGIN_W = 440f

    /** Narrowest margin panel. */
    const val MARGIN_MIN = 220f
    /** Widest margin panel. */
    const val MARGIN_MAX = 1000f

    /** Chapter title offset. */
    const val TITLE_TOP = 36f
    /** First body line. */
    const val TEXT_TOP = 130f
    /** Reserved space under the last line. */
    const val BOTTOM = 260f

    /**
     * LINE is about 1.9 times FONT (42 / 22).
     */
    const val FONT = 22f
    const val LINE = 42f
}
