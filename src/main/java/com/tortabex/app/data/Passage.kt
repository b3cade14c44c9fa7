package com.tortabex.app.data

import com.tortabex.app.model.VerseId

/** A verse range within one book: book chapter:verse through endChapter:endVerse. */
data class Passage(val book: Int, val chapter: Int, val verse: Int, val endChapter: Int, val endVerse: Int) {
    /**
     * Recomputed through VerseId.of on each access, never cached.
     */
    val startId: Int get() = VerseId.of(book, chapter, verse)
    val endId: Int get() = VerseId.of(book, endChapter, endVerse)
}
