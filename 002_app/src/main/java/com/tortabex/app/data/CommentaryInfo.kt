package com.tortabex.app.data

/**
 * One bundled reference work. [testament] limits the books it covers: null covers every
 * book, 1 the Old Testament, 2 the New Testament, 4 the Gospels, and any other value
 * the Psalms only.
 */
data class CommentaryInfo(
    val id: String,
    val name: String,
    val short: String,
    val author: String,
    val years: String,
    val covers: String,
    val testament: Int?,
    val about: List<Pair<String, String>>,
) {
    /**
     * Books are numbered 1 to 66 in canonical order, so 40..43 are the four Gospels and 19 is
     * Psalms.
     */
    fun covers(book: Int): Boolean = when (testament) {
        null -> true
        1 -> book in 1..39
        2 -> book in 40..66
        4 -> book in 40..43
        else -> book == 19
    }
}
