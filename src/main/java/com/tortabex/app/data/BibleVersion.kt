package com.tortabex.app.data

import com.tortabex.app.ui.tr

/** A Bible translation and its metadata. */
data class BibleVersion(
    val code: String,
    val name: String,
    val asset: String,
    val copyright: String,
    val summaryEn: String,
    val descriptionEn: String,
    val imported: Boolean = false,
    val online: Int = 0,
    val language: String = "en",
    val pack: String? = null,
) {
    /**
     * A getter, not a stored field, so each read passes summaryEn through tr again and reflects
     * what tr returns at that moment.
     */
    val summary: String get() = tr(summaryEn)
    val description: String get() = tr(descriptionEn)
}
