package com.tortabex.app.model

// Compact verse key: book * 1_000_000 + chapter * 1000 + verse
object VerseId {
    /**
     * Chapter and verse must stay below 1000, e.g. of(1, 2, 3) = 1002003.
     */
    fun of(book: Int, chapter: Int, verse: Int) = book * 1_000_000 + chapter * 1000 + verse
    fun book(id: Int) = id / 1_000_000
    fun chapter(id: Int) = (id / 1000) % 1000
    fun verse(id: Int) = id % 1000
}
