package com.tortabex.app.data

import com.tortabex.app.model.VerseId

/** Brings a Bible in from files; for now, the verse ids it gives the verses read. */
object BibleImport {
    /** The verse id the app uses everywhere. */
    fun vid(book: Int, chapter: Int, verse: Int): Int = VerseId.of(book, chapter, verse)
}
