package com.tortabex.app.model

/** A marked character range with a color and an optional underline,
 *  encoded as "start-end-hexcolor" with "-u" appended when underlined. */
data class TextMark(val start: Int, val end: Int, val color: Int, val underline: Boolean) {
    /**
     * Unsigned hex keeps negative colors free of a dash that parse would split on.
     */
    fun encode() = "$start-$end-${color.toUInt().toString(16)}${if (underline) "-u" else ""}"

    companion object {
        fun parse(s: String): TextMark? {
            val f = s.split('-')
            if (f.size < 3) return null
            val start = f[0].toIntOrNull() ?: return null
            val end = f[1].toIntOrNull() ?: return null
            // Parsing as Long accepts eight hex digits; toInt restores the sign.
            val color = f[2].toLongOrNull(16) ?: return null
            return TextMark(start, end, color.toInt(), f.getOrNull(3) == "u")
        }
    }
}
