package com.tortabex.app.model

/** A picture on a page: the image [file] (in the images folder) drawn in the given box. */
data class MarginImage(
    override val id: Long,
    override val layerId: Long,
    override val book: Int,
    override val chapter: Int,
    val region: Region,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val file: String,
) : Annotation
