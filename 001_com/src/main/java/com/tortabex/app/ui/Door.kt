package com.tortabex.app.ui

/**
 * labelEn holds the English key; label is passed through tr on every read, so it follows the
 * current language.
 */
enum class Door(val labelEn: String) {
    HOME(trKey("Home")),
    BIBLE(trKey("Bible")),
    MINE(trKey("My notes"));

    val label: String get() = tr(labelEn)
}
