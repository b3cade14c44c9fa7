package com.tortabex.app.data

/**
 * One Bible name: whether it is a place, its short brief and its reference count.
 */
data class AzName(
    val id: Long,
    val name: String,
    val place: Boolean,
    val brief: String,
    val refs: Int,
)
