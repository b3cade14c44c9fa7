package com.tortabex.app.model

/** Which face the Scripture text sets in. */
enum class TextFont(val label: String) {
    /**
     * BOOK names one specific typeface; SERIF and SANS name generic families.
     */
    BOOK("Gentium Book"),
    SERIF("Serif"),
    SANS("Sans-serif")
}
