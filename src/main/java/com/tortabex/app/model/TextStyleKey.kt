/*
 * Serializes a text style to a short string holding only non-default settings, and parses it back
 * with defaults for anything absent.
 */
package com.tortabex.app.model

data class TextStyleKey(
    val font: TextFont = TextFont.BOOK,
    val paragraphs: Boolean = false,
    val numbers: Boolean = true,
    val size: Int = 100,      // percent
) {
    fun encode(): String = buildString {
        append(font.name)
        if (paragraphs) append("|p")
        if (!numbers) append("|n")
        if (size != 100) append("|s").append(size)
    }

    companion object {
        fun decode(s: String): TextStyleKey {
            // An unknown or unreadable font name falls back to BOOK.
            val font = runCatching { TextFont.valueOf(s.substringBefore('|')) }
                .getOrDefault(TextFont.BOOK)
            val paragraphs = s.contains("|p")
            val numbers = !s.contains("|n")
            // Example: "BOOK|p|s120" decodes to BOOK, paragraphs on, numbers on, size 120, so
            // scale is 1.2.
            val size = Regex("""\|s(\d+)""").find(s)?.groupValues?.get(1)?.toIntOrNull() ?: 100
            return TextStyleKey(font, paragraphs, numbers, size)
        }
    }

    val scale: Float get() = size / 100f
}
