package com.tortabex.app.ui

/** What a bare finger does when it starts a stroke on the page. */
internal enum class FingerStart {
    /** Draws from the touch itself. */
    DRAW,

    /** Marks with a dot. */
    DOT,

    /** Scrolls the page. */
    SCROLL,
}
