package com.tortabex.app.ui

/** The panes a user can open as side panels. Five show as main-menu shortcuts, some are
 * grouped into folders, and the rest are kept off the menu. */
enum class PaneKind(val label: String) {
    /**
     * Every entry sits in exactly one of main, folders or offMenu; a new entry needs to be added
     * to one of them to keep that split.
     */
    SEARCH("Search"), CROSSREFS("Cross-references"),
    NOTES("My notes"), HIGHLIGHTS("Highlights"),
    DICTIONARY("Dictionary"), TOPICS("Topics"),
    COMMENTARY("Commentary"), REFLECTIONS("Ink & Word Reflections"),
    NAMES("Names & places"), CUSTOMS("Customs & feasts"), SYMBOLS("Symbols & numbers"),
    CHRIST("Points to Christ"), GENEALOGIES("Bible timeline"), MAPS("Bible maps"),
    SKETCHES("Sketch pages"),
    VERSE("Verse details"), COMPARE("Compare versions"), ORIGINAL("Hebrew/Greek"),
    WORDSTUDY("Word study"), INTRO("About the book"),
    CHAT("AI chat");

    companion object {
        /**
         * The five main-menu shortcuts, in list order.
         */
        val main = listOf(SKETCHES, NOTES, HIGHLIGHTS, SEARCH, CHAT)
        /** Menu folders. Each pairs a folder label with the tools inside it. */
        val folders: List<Pair<String, List<PaneKind>>> = listOf(
            "Study" to listOf(COMMENTARY, REFLECTIONS, DICTIONARY, TOPICS, NAMES,
                GENEALOGIES, MAPS, CUSTOMS, SYMBOLS),
        )
        // Panes that are not listed in the menu.
        val offMenu = setOf(VERSE, COMPARE, ORIGINAL, WORDSTUDY, CROSSREFS, INTRO, CHRIST)
    }
}
