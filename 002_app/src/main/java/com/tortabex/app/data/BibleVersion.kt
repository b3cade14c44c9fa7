package com.tortabex.app.data

/** A Bible translation and its metadata. */
data class BibleVersion(
    val code: String,
    val name: String,
    val asset: String,
    val copyright: String,
    val summary: String,
    val description: String,
    val imported: Boolean = false,
    val online: Int = 0,
)
