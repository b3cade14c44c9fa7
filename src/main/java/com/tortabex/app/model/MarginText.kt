package com.tortabex.app.model

/** A typed text box on a page: placed at [x], [y] in the [region], wrapped at [width]. */
data class MarginText(
    override val id: Long,
    override val layerId: Long,
    override val book: Int,
    override val chapter: Int,
    val region: Region,
    val x: Float,
    val y: Float,
    val width: Float,
    val text: String,
    val size: Float = 20f,
    val color: Int = 0xFF222222.toInt(),
) : Annotation
