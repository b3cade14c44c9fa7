/*
 * Lists the orderings offered for the list of your things, each with an English label and
 * description.
 */
package com.tortabex.app.ui

/** How the list of your things is ordered. */
enum class MineSort(val labelEn: String, val lineEn: String) {
    NEWEST(trKey("Newest first"), trKey("The ones you made last at the top")),
    OLDEST(trKey("Oldest first"), trKey("Your first ones at the top")),
    BIBLE(trKey("Bible order"), trKey("Genesis to Revelation, by book")),
    KIND(trKey("By kind"), trKey("Bookmarks, then highlights, notes and sketch pages"));

    /**
     * Both getters translate afresh on each read.
     */
    val label: String get() = tr(labelEn)
    val line: String get() = tr(lineEn)
}
