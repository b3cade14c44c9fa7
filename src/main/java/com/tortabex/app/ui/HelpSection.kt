package com.tortabex.app.ui

/**
 * A guide section: its heading, its body lines, and a key, the title of the
 * matching English section (the title itself unless given).
 */
class HelpSection(
    val title: String,
    val lines: List<String>,
    val key: String = title
) {
    /** Heading plus body lines, picture lines replaced by their alt text. */
    val text: String by lazy { (listOf(title) + lines.map { HelpGuide.picture(it)?.second ?: it }).joinToString("\n") }
}
