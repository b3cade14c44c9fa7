package com.tortabex.app.data

data class SmartResult(
    val words: List<String>,
    val forms: List<String>,
    val lemmas: List<SmartLemma>,
    val topic: StudyEntry?,
    val name: NameEntry?,
    val key: List<SmartVerse>,
    val groups: List<SmartGroup>,
    val verses: List<SmartVerse>,
    val reflections: List<SmartReflection>,
    val pages: List<String>,
    val listTopic: ListTopic? = null,
    val joined: List<String> = emptyList(),
    val later: List<Int> = emptyList()
) {
    /**
     * Built once, on first read, from verses. If two verses share an id, the last one wins.
     */
    val byId: Map<Int, SmartVerse> by lazy { verses.associateBy { it.id } }
}
