package com.tortabex.app.model

/**
 * Coloured text in one chapter of one Bible [version], made of one entry per verse it touches.
 */
data class Highlight(
    override val id: Long,
    override val layerId: Long,
    val version: String,
    override val book: Int,
    override val chapter: Int,
    val color: Int,
    val entries: List<HighlightEntry>,
    val created: Long = 0L,
) : Annotation {
    /** The first to the last verse covered. */
    val verses: IntRange get() = entries.minOf { it.verse }..entries.maxOf { it.verse }
}
