package com.tortabex.app.data

/** An original-language word with its transliteration, gloss, Strong's number and grammar. */
data class OriginalWord(
    val word: String,    // the original word (Hebrew or Greek)
    val xlit: String,    // transliteration
    val gloss: String,   // a short English equivalence
    val strong: String,  // Strong's number
    val grammar: String, // grammar/morphology code
    val edition: String, // which interlinear edition the source is
) {
    /** True for a Hebrew word (a grammar code not prefixed `G:`). */
    val hebrew: Boolean get() = !grammar.startsWith("G:")
}
