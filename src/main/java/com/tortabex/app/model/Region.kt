package com.tortabex.app.model

/** A region of the page, stored by its numeric code. */
enum class Region(val code: Int) {
    TEXT(0),
    LEFT(1),
    RIGHT(2);

    companion object {
        /**
         * Unknown codes fall back to TEXT instead of failing.
         */
        fun of(code: Int) = entries.firstOrNull { it.code == code } ?: TEXT
    }
}
