package com.tortabex.app.data

/** One marked passage: its [range], aid [kind] and lookup [key]. */
data class AidMark(val range: IntRange, val kind: AidKind, val key: String)
