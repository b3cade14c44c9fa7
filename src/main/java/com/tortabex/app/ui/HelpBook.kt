package com.tortabex.app.ui

/**
 * In-app Help book: the start lines plus groups of feature pages.
 */
class HelpBook(
    val start: List<String>,
    val groups: List<HelpGroup>
) {
    /**
     * Rebuilt on every access; page() and forSection() scan all groups each call, and the first
     * match wins on duplicate keys.
     */
    val pages: List<HelpPage> get() = groups.flatMap { it.pages }

    /**
     * This returns the first page with the key, searching all groups in order, or null if none has
     * it.
     */
    fun page(key: String) = pages.firstOrNull { it.key == key }

    /** The first page whose "more help" links include the given guide section. */
    fun forSection(section: String) =
        pages.firstOrNull { page -> page.more.any { it.first == section } }
}
