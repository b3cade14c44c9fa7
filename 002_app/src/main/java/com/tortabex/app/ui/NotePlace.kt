package com.tortabex.app.ui

/** How a note is shown next to its verse. */
enum class NotePlace(val label: String) {
    /**
     * Labels are user-facing text; entries keep declaration order.
     */
    MARGIN("Beside the verse"),
    UNDER("Under the verse"),
    DOT("Just a dot"),
}
