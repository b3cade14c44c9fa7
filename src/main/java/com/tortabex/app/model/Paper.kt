package com.tortabex.app.model

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** The pattern printed behind the pen canvas. */
enum class Paper(val labelEn: String) {
    BLANK(trKey("Blank")),
    LINED(trKey("Lined")),
    GRID(trKey("Grid")),
    DOTTED(trKey("Dotted"));

    /**
     * Translated on every read, so it follows the current language.
     */
    val label: String get() = tr(labelEn)
}
