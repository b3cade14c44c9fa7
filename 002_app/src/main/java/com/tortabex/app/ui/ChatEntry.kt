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
