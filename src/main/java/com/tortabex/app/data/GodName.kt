package com.tortabex.app.data

/** A name or title of God with its study note and readings. */
data class GodName(
    val key: String,
    val group: String,
    val name: String,
    val said: String,
    val original: String,
    val meaning: String,
    val verse: ReadLink?,
    val line: String,
    val noteKind: String,
    val note: String,
    val read: List<ReadLink>,
    val picture: String,
    val az: String,
)
