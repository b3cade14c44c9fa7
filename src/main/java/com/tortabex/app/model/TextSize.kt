package com.tortabex.app.model

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** Global body-text size steps. */
enum class TextSize(val labelEn: String, val percent: Int) {
    /**
     * Percent is what gets stored, so changing a value makes saved settings read back as NORMAL.
     */
    EXTRA_SMALL(trKey("Extra small"), 70),
    SMALL(trKey("Small"), 85),
    NORMAL(trKey("Normal"), 100),
    LARGE(trKey("Large"), 120),
    LARGER(trKey("Larger"), 145),
    LARGEST(trKey("Largest"), 175);

    val label: String get() = tr(labelEn)

    companion object {
        // Unknown values fall back to NORMAL, e.g. 110 gives NORMAL; percents must stay unique to
        // round-trip.
        /** Match a stored percent to a preset, defaulting to NORMAL. */
        fun of(percent: Int): TextSize =
            entries.firstOrNull { it.percent == percent } ?: NORMAL
    }
}
