package com.tortabex.app.model

// A cross-reference target with its vote count and preview text.
data class CrossRef(val toStart: Int, val toEnd: Int, val votes: Int, val preview: String)
