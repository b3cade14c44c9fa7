package com.tortabex.app.model

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** The reading-font family the app's text renders in. */
enum class TextFont(val labelEn: String) {
    /**
     * A font's own name, so it is not marked for translation.
     * BOOK names one specific typeface; SERIF and SANS name generic families.
     */
    BOOK("Gentium Book"),
    SERIF(trKey("Serif")),
    SANS(trKey("Sans-serif"));

    val label: String get() = tr(labelEn)
}
