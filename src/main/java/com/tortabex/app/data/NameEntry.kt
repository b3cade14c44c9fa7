package com.tortabex.app.data

/** A person or place of the Bible, with a short brief and how many verses name it. */
data class NameEntry(
    val id: Long,
    val uid: String,
    val name: String,
    val place: Boolean,
    val brief: String,
    val refCount: Int,
)
