/*
 * Lists the kinds a "my notes" list can show; each holds an English label and one-line
 * description, kept as the source text for translation.
 */
package com.tortabex.app.ui

/** The kinds of the "my notes" list. */
enum class MineList(val labelEn: String, val lineEn: String) {
    ALL(trKey("Everything"), trKey("All you have marked")),
    BOOKMARKS(trKey("Bookmarks"), trKey("Verses you bookmarked")),
    HIGHLIGHTS(trKey("Highlights"), trKey("Words and verses you highlighted, in their colours")),
    NOTES(trKey("Notes"), trKey("Notes you typed on verses, and text boxes")),
    SKETCHES(trKey("Sketch pages"), trKey("Your own sketch pages"));

    /**
     * Calls tr on every read and caches nothing.
     */
    val label: String get() = tr(labelEn)
    val line: String get() = tr(lineEn)
}
