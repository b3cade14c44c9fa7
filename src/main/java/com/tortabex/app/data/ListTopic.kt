package com.tortabex.app.data

/** A topic of the search database's topic list, with the phrases that name it and its meanings. */
data class ListTopic(
    val id: Int,
    val name: String,
    val phrases: List<String>,
    val strongs: List<String>,
    val meanings: List<SmartGroup>,
) {
    /** The topic's verses in the order they are listed. */
    var listed: List<Int> = emptyList()
}
