/*
 * Holds the guide's section titles as string constants, keeps them in display order in all, and
 * maps a panel kind to the title of the section that covers it. The when in of has no else branch,
 * so every panel kind must be listed there, and several kinds share one section.
 */
package com.tortabex.app.ui

/** The titles the guide's sections use. */
object HelpTopic {
    /**
     * Each value is both the title text and what of returns, so changing a string changes both at
     * once.
     */
    const val GETTING_AROUND = "Getting around"
    const val PANELS = "Panels and tabs"
    const val VERSE = "Verse details"
    const val ORIGINAL = "Hebrew and Greek word by word"
    const val WORD_STUDIES = "Word studies"
    const val SEARCH = "Searching"
    const val STUDY = "Dictionary, topics and commentary"
    const val COMMENTARIES = "Commentaries"
    const val REFLECTIONS = "Ink & Word Reflections"
    const val GENEALOGIES = "Bible timeline"
    const val MAPS = "Bible maps"
    const val CHAT = "AI chat (online)"
    const val CUSTOMS = "Customs & feasts, Symbols & numbers"
    const val NAMES = "Names and places"
    const val SKETCHES = "Sketch pages"
    const val NOTES = "My notes"
    const val STATS = "Reading stats"
    const val LAYERS = "Layers"
    const val SETTINGS = "Settings"

    /** The listed topics, in order. */
    val all =
        listOf(
            GETTING_AROUND,
            PANELS,
            VERSE,
            ORIGINAL,
            WORD_STUDIES,
            SEARCH,
            STUDY,
            COMMENTARIES,
            REFLECTIONS,
            GENEALOGIES,
            MAPS,
            CHAT,
            CUSTOMS,
            NAMES,
            SKETCHES,
            NOTES,
            STATS,
            LAYERS,
            SETTINGS,
        )

    /** The section a panel is about; [PANELS] when there is no panel. */
    fun of(kind: PaneKind?): String =
        when (kind) {
            // A null kind, meaning no panel is open, falls back to the general panels section.
            null -> PANELS
            PaneKind.SEARCH -> SEARCH
            PaneKind.NOTES, PaneKind.HIGHLIGHTS -> NOTES
            PaneKind.DICTIONARY, PaneKind.TOPICS -> STUDY
            PaneKind.COMMENTARY -> COMMENTARIES
            // STUDY is reached from four kinds, counting the DICTIONARY and TOPICS line above.
            PaneKind.STUDY, PaneKind.AZ -> STUDY
            PaneKind.PARALLEL -> VERSE
            PaneKind.NAMES -> NAMES
            PaneKind.GENEALOGIES -> GENEALOGIES
            PaneKind.MAPS -> MAPS
            PaneKind.CUSTOMS, PaneKind.SYMBOLS -> CUSTOMS
            PaneKind.SKETCHES -> SKETCHES
            PaneKind.CHAT -> CHAT
            PaneKind.ORIGINAL -> ORIGINAL
            PaneKind.WORDSTUDY -> WORD_STUDIES
            PaneKind.VERSE, PaneKind.COMPARE, PaneKind.CROSSREFS -> VERSE
            // These two kinds have no section of their own and land on the first topic in all.
            PaneKind.INTRO, PaneKind.CHRIST -> GETTING_AROUND
        }
}
