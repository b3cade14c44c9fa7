package com.tortabex.app.ui

/** One `## section` of the guide, its lines kept in order. */
class HelpSection(val title: String, val lines: List<String>) {
    /** Title and lines joined, with each picture line replaced by its caption. */
    val text: String by lazy {
        // p.second is the caption, because picture() returns the file first.
        val body = lines.map { HelpGuide.picture(it)?.let { p -> p.second } ?: it }
        (listOf(title) + body).joinToString("\n")
    }
}
