package com.tortabex.app.ui

import com.tortabex.app.data.ChatSource

/** One conversation turn in the chat. */
data class ChatEntry(
    val user: Boolean,
    val text: String,
    val passages: List<ChatPassage> = emptyList(),
    /** Sources attached to an assistant answer. */
    val sources: List<ChatSource> = emptyList(),
    val note: String? = null
)

/** A turn as plain text, for the clipboard and for reports: its words, then its passages and its sources. */
fun copyText(entry: ChatEntry): String = buildString {
    append(entry.text)
    entry.passages.forEach { append("\n\n").append(it.label).append("\n").append(it.text) }
    if (entry.sources.isNotEmpty()) append("\n\n").append(tr("Sources: {0}", entry.sources.joinToString("; ") { it.title }))
}
