/*
 * Enumerates the A–Z categories; each keeps its English label, passed through trKey, and label
 * runs it through tr on every read.
 */
package com.tortabex.app.data

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

enum class AzCategory(labelEn: String) {
    PEOPLE(trKey("People")), PLACES(trKey("Places")), CUSTOMS(trKey("Things & customs")),
    NATURE(trKey("Animals & plants")), TOPICS(trKey("Teachings & topics")),
    SYMBOLS(trKey("Symbols & numbers")), BOOKS(trKey("Books of the Bible"));

    val labelEn: String
    val label: String get() = tr(labelEn)

    init {
        this.labelEn = labelEn
    }
}
