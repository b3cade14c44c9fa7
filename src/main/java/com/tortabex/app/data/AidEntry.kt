package com.tortabex.app.data

/** A study aid (a hard word, custom, symbol or number) as the Bible A–Z lists it. */
data class AidEntry(
    val id: String,
    val key: Long,
    val title: String,
    val category: String,
    val kind: AidKind,
    val text: String,
)
