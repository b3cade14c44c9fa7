/*
 * Bundles one result as read-only lists and nullable entries, plus an id lookup over verses.
 */
package com.tortabex.app.data

/**
 * In byId, verses sharing an id keep only the last one; listTopic, joined and later may be
 * omitted.
 */
data class SmartResult(
    val words: List<String>,
    val forms: List<String>,
    val lemmas: List<SmartLemma>,
    val topic: StudyEntry?,
    val name: NameEntry?,
    val key: List<SmartVerse>,
    val groups: List<SmartGroup>,
    val verses: List<SmartVerse>,
    val pages: List<String>,
    val listTopic: ListTopic? = null,
    val joined: List<String> = emptyList(),
    val later: List<Int> = emptyList()
) {
    // Verses indexed by id, built on first access.
    val byId: Map<Int, SmartVerse> by lazy { verses.associateBy { it.id } }
}
