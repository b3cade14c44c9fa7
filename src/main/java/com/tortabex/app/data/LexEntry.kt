package com.tortabex.app.data

import com.tortabex.app.ui.tr

/** A lexicon entry; ids starting with H are Hebrew, the rest Greek. */
data class LexEntry(
    val id: String,
    val lemma: String,
    val xlit: String,
    val pron: String,
    val derivation: String,
    val def: String,
    val kjv: String,
) {
    /**
     * Only an uppercase "H" prefix counts; any other id, even empty, is Greek.
     */
    val hebrew: Boolean get() = id.startsWith("H")
    val language: String get() = if (hebrew) tr("Hebrew") else tr("Greek")
}
