package com.tortabex.app.ui

/** Reading line-spacing. [factor] scales the base line height. */
internal enum class LineSpacing(val label: String, val factor: Float) {
    NORMAL("Normal", 1f),
    /**
     * Factors multiply the base line height: 20 becomes 29 when wide, 38 when extra wide.
     */
    WIDE("Wide", 1.45f),
    EXTRA("Extra wide", 1.9f),
}
