package com.tortabex.app.data

/** A labelled link to a passage. */
data class ReadLink(val label: String, val passage: Passage)
