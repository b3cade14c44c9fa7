package com.tortabex.app.ui

/**
 * One feature page of the Help book. `see` names other pages; `more` links
 * to guide sections.
 */
data class HelpPage(
    val key: String,
    val group: String,
    val title: String,
    val icon: String,
    val picture: String?,
    val what: String,
    val where: String,
    val steps: List<String>,
    val tips: List<String>,
    val see: List<String>,
    val more: List<Pair<String, List<Int>>>
) {
    /**
     * Search text: icon, picture, see and more are left out.
     */
    fun text(): String =
        (listOf(title, what, where) + steps + tips).joinToString("\n")
}
