package com.tortabex.app.ui

/** Page geometry (the book page and the document editor). */
object Page {
    /** Canvas padding around the text column. */
    const val COL_PAD = 56f
    /** Text column width, and the content column: the text column plus
     *  horizontal padding. */
    const val TEXT_W = 640f
    /**
     * This works out to 640 + 2 × 56 = 752, the text plus equal padding on both sides.
     */
    const val COL_W = TEXT_W + 2 * COL_PAD // width of the whole book page
    const val MARGIN_W = 440f // the widest a margin note may be
    const val MARGIN_MIN = 220f // the thinnest a margin note may be dragged to
    const val MARGIN_MAX = 1000f // the widest a margin note may be dragged to
    const val TITLE_TOP = 36f // the first title sits this far below the clasp
    /** First body line. */
    const val TEXT_TOP = 130f // 36 + ~60 title + 34 bottom padding breathing room
    const val TITLE_GAP = 18f // extra space below a double‑sized title, once it grows
    const val TITLE_LABEL_GAP = 8f // below the tiny caps eyebrow over a title
    const val TITLE_MAX_SCALE = 1.5f // how large a Title/Heading may stand in the text
    const val BOTTOM = 260f // a page always reserves this much below its writing
    const val FONT = 22f
    /**
     * At 42 against a 22 font, each line is about 1.9 times its type size.
     */
    const val LINE = 42f
}
