package com.tortabex.app.model

import com.tortabex.app.platform.randomHex

/** A free sketchbook page and, for `note = true`, a study note. */
data class Sketch(
    val id: Long,
    val name: String,
    val paper: Paper,
    /**
     * Any value outside 1..66, such as 0, means the sketch is unlinked.
     */
    val linkBook: Int,
    val linkChapter: Int,
    val linkVerse: Int,
    // canvas height
    val height: Float,
    val created: Long,
    val note: Boolean = false,
    /** Identity of this sketch; empty when none was assigned. */
    val uid: String = "",
    val pageTheme: String = "",
) {
    /** Synthetic book number of this sketch. */
    val book: Int get() = SKETCH_BOOK + id.toInt()

    /** Whether the note is attached to a verse. */
    val linked: Boolean get() = note && linkBook in 1..66

    /** A shipped, ready-made note. */
    val readyMade: Boolean get() = created in 1 until READY_MADE_LIMIT

    /**
     * A `created` of zero or below is not ready-made and gets a random uid.
     */
    companion object {
        /** Sketch/note passage books start here, above the 66 Scripture books. */
        const val SKETCH_BOOK = 1000
        /** Creation stamps below this mark ready-made notes. */
        const val READY_MADE_LIMIT = 1000L
        /** Every sketch page's fixed width in its own coordinate space. */
        const val WIDTH = 1300f
        /** An empty page's starting height. */
        const val START_HEIGHT = 1840f

        /**
         * Scripture books 1..66 sit below SKETCH_BOOK, so this check alone separates sketches from
         * Bible books.
         */
        fun isSketch(book: Int) = book >= SKETCH_BOOK
        /**
         * Inverse of `book`: book 1007 gives id 7.
         */
        fun idOf(book: Int) = (book - SKETCH_BOOK).toLong()
        /**
         * A sync identity: ready-made notes get a fixed one derived from
         * `created`, all others a random one.
         */
        fun newUid(created: Long): String =
            if (created in 1 until READY_MADE_LIMIT) "ready-$created" else randomHex(32)
        /** Page theme value meaning: follow the app's theme. */
        const val SAME_AS_APP = "APP"
    }
}
