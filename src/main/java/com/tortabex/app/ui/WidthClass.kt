package com.tortabex.app.ui

/** How wide the screen is, by its smallest width: phone, small tablet or larger. */
enum class WidthClass {
    COMPACT, MEDIUM, EXPANDED;

    companion object {
        fun of(smallestWidthDp: Int): WidthClass = when {
            smallestWidthDp < 600 -> COMPACT
            smallestWidthDp < 840 -> MEDIUM
            else -> EXPANDED
        }
    }
}
