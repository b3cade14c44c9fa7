package com.tortabex.app.model

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** Which part of the Bible a search covers. */
enum class SearchScope(val labelEn: String) {
    ALL(trKey("Whole Bible")),
    OT(trKey("Old Testament")),
    NT(trKey("New Testament")),
    /**
     * Unlike the others, BOOK reaches only the book currently open.
     */
    BOOK(trKey("This book"));

    /**
     * labelEn stays the English key; this getter translates it per read.
     */
    val label: String get() = tr(labelEn)
}
