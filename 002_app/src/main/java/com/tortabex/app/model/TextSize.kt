package com.tortabex.app.model

/** Reading-text size presets: label and scale percent. */
enum class TextSize(val label: String, val percent: Int) {
    /**
     * Percent is what gets stored, so changing a value makes saved settings read back as NORMAL.
     */
    EXTRA_SMALL("Extra small", 70),
    SMALL("Small", 85),
    NORMAL("Normal", 100),
    LARGE("Large", 120),
    LARGER("Larger", 145),
    LARGEST("Largest", 175);

    companion object {
        /** Match a stored percent to a preset, defaulting to NORMAL. */
        fun of(percent: Int) = entries.firstOrNull { it.percent == percent } ?: NORMAL
    }
}
