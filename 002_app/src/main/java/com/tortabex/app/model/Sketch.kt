package com.tortabex.app.model

import com.tortabex.app.platform.randomHex

/** Metadata for a whole sketch page. */
data class Sketch(
    val id: Long,
    val name: String,
    val paper: Paper,
    val linkBook: Int,       // 1..66 = linked to that book
    val linkChapter: Int,
    val linkVerse: Int,
    val height: Float,       // canvas height
    val created: Long,
    val note: Boolean = false,
    /** Identity of this sketch; empty when none was assigned. */
    val uid: String = "",
) {
    /** Id inside the book-like space: sketches live at 1000 + id. */
    val book: Int get() = SKETCH_BOOK + id.toInt()
    /**
     * Any value outside 1..66, such as 0, means the sketch is unlinked.
     */
    val linked: Boolean get() = linkBook in 1..66
    /** A ready-made sketch carries a creation stamp in 1..999. */
    val readyMade: Boolean get() = created in 1L..999L

    companion object {
        const val WIDTH = 1300f
        const val START_HEIGHT = 1840f
        const val SKETCH_BOOK = 1000

        /** `uid` for a sketch with this creation stamp: ready-made stamps get a
         *  fixed "ready-<created>" uid, all others 32 random hex chars. */
        fun newUid(created: Long): String =
            if (created in 1L..999L) "ready-$created" else randomHex(32)
        /**
         * Sketch books sit at 1000 and up: id 7 is book 1007, and idOf(1007) returns 7, undoing
         * the book getter.
         */
        fun isSketch(book: Int) = book >= SKETCH_BOOK
        fun idOf(book: Int) = (book - SKETCH_BOOK).toLong()
    }
}
