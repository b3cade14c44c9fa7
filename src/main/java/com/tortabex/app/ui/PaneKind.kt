package com.tortabex.app.ui

/** The features that can open in the shelf. */
enum class PaneKind(val labelEn: String) {
    /**
     * Every entry sits in exactly one of main, folders or offMenu; a new entry needs to be added
     * to one of them to keep that split.
     */
    SEARCH(trKey("Search")),
    CROSSREFS(trKey("Cross-references")),
    NOTES(trKey("My notes")),
    HIGHLIGHTS(trKey("Highlights")),
    DICTIONARY(trKey("Dictionary")),
    TOPICS(trKey("Topics")),
    COMMENTARY(trKey("Commentary")),
    NAMES(trKey("Names & places")),
    CUSTOMS(trKey("Customs & feasts")),
    SYMBOLS(trKey("Symbols & numbers")),
    CHRIST(trKey("Points to Christ")),
    GENEALOGIES(trKey("Bible timeline")),
    MAPS(trKey("Bible maps")),
    SKETCHES(trKey("Sketch pages")),
    VERSE(trKey("Verse details")),
    COMPARE(trKey("Compare versions")),
    ORIGINAL(trKey("Hebrew/Greek")),
    WORDSTUDY(trKey("Word study")),
    INTRO(trKey("About the book")),
    CHAT(trKey("AI chat")),
    STUDY(trKey("Study")),
    AZ(trKey("Bible A–Z")),
    PARALLEL(trKey("Another version"));

    val label: String get() = tr(labelEn)

    /** The shelf entry that shows this pane: the five reference books
     *  (Dictionary, Topics, Names, Customs and Symbols) all open under Bible A–Z. */
    val canonical: PaneKind get() = if (this in inAz) AZ else this

    /**
     * Any pane put in inAz reports AZ as its canonical pane. Each of those five is also in
     * offMenu, so none stands on the menu alone. Study mixes panes from main, folders and offMenu,
     * so a pane may sit in more than one list.
     */
    companion object {
        /** Shown directly on the bookshelf. */
        val main = listOf(SKETCHES, NOTES, HIGHLIGHTS, CHAT)

        /** The menu's folders: a header name and the panes under it. */
        val folders = listOf(trKey("Study") to listOf(COMMENTARY, AZ, GENEALOGIES, MAPS))

        /** Panes kept off the menu. */
        val offMenu = setOf(
            STUDY, VERSE, COMPARE, ORIGINAL, WORDSTUDY, CROSSREFS, INTRO, CHRIST,
            SEARCH, DICTIONARY, TOPICS, NAMES, CUSTOMS, SYMBOLS, PARALLEL,
        )

        /** The panes listed under Study. */
        val study = listOf(STUDY, COMMENTARY, MAPS, AZ, PARALLEL, CROSSREFS, SKETCHES)

        /** The five reference books that share the Bible A-Z shelf. */
        val inAz = setOf(DICTIONARY, TOPICS, NAMES, CUSTOMS, SYMBOLS)
    }
}
