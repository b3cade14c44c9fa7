package com.tortabex.app.ui

/** The kinds of tree card, each with its background colour (ARGB). */
enum class TreeKind(val background: Int) {
    /**
     * This literal exceeds Int.MAX_VALUE, so it needs toInt(); the others fit.
     */
    SELF(0x80FFD54F.toInt()),
    SPOUSE(0x40F48FB1),
    KIN(0x4090CAF9),
}
