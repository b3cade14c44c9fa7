package com.tortabex.app.data

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** Kind of study aid. [label] is [labelEn] translated to the active UI language. */
enum class AidKind(
    val labelEn: String
) {
    HARD(trKey("Hard word")),
    NAME(trKey("Person or place")),
    CUSTOM(trKey("Custom or feast")),
    SYMBOL(trKey("Symbol")),
    /**
     * Has no switch of its own; AidSwitches shows it with symbols.
     */
    NUMBER(trKey("Bible number")),
    AZ(trKey("Bible A–Z"));

    /**
     * Computed on every read, so labels follow a change of UI language.
     */
    val label: String get() = tr(labelEn)
}
