package com.tortabex.app.ui

/** A feature card: its banner, tagline and contents. */
internal class PackCard(val banner: String, val taglineEn: String, val contentsEn: String) {
    /**
     * The banner is kept as given, while only tagline and contents pass through tr.
     */
    val tagline: String get() = tr(taglineEn)
    val contents: String get() = tr(contentsEn)
}
