package com.tortabex.app.data

import com.tortabex.app.ui.tr

/**
 * Catalog entry for the commentary picker. Texts are kept in English and
 * translated through [tr] when read.
 *
 * Scope:
 *   • testament 1 → books 1-39, 2 → books 40-66, 4 → books 40-43
 *   • any other value → book 19 only
 *   • testament null → covers the whole Bible
 * Books are numbered 1 to 66 in canonical order, so 40..43 are the four Gospels and 19 is
 * Psalms.
 *
 * @property coversEn short book-range summary shown on the card.
 * @property aboutEn label/value fact lines shown when a card is expanded.
 */
data class CommentaryInfo(
    val id: String,
    val nameEn: String,
    val shortEn: String,
    val author: String,
    val yearsEn: String,
    val coversEn: String,
    val testament: Int?,
    val aboutEn: List<Pair<String, String>>,
) {
    /** True when this commentary has notes for the given book code (1-66). */
    fun covers(book: Int): Boolean = when (testament) {
        null -> true
        1 -> book in 1..39
        2 -> book in 40..66
        4 -> book in 40..43
        else -> book == 19
    }

    /**
     * tr runs on each access and nothing is cached.
     */
    val name: String get() = tr(nameEn)
    val short: String get() = tr(shortEn)
    val years: String get() = tr(yearsEn)
    /**
     * Shares its name with covers(book); a call picks the function and a plain read picks the
     * property.
     */
    val covers: String get() = tr(coversEn)
    /**
     * Builds a new list and translates both label and value on every read.
     */
    val about: List<Pair<String, String>> get() = aboutEn.map { (label, value) -> tr(label) to tr(value) }
}
