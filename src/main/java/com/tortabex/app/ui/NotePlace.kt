package com.tortabex.app.ui

/** Where a note sits in the text. */
enum class NotePlace(val labelEn: String) {
    /**
     * The English label is the key; label calls tr on every read.
     */
    MARGIN(trKey("Beside the verse")), UNDER(trKey("Under the verse")), DOT(trKey("Just a dot"));

    val label: String get() = tr(labelEn)
}
