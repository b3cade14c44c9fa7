package com.tortabex.app.ui

/** How often the app backs itself up, in days. */
enum class AutoBackup(val labelEn: String, val days: Int) {
    /**
     * A zero interval means never, not a backup every zero days.
     */
    OFF(trKey("Off"), 0),
    DAILY(trKey("Daily"), 1),
    WEEKLY(trKey("Weekly"), 7);

    /**
     * Computed on each read, not stored; labelEn keeps the untranslated key.
     */
    val label get() = tr(labelEn)
}
