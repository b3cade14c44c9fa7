package com.tortabex.app.model

/**
 * One pen or highlighter stroke. Over text, [points] hold three floats per point (the anchor's
 * character offset, then dx and dy); a snapped highlight holds its start and end offsets and the
 * range marker. [verse] 0 means the whole chapter. [version] is the Bible version whose text the
 * stroke was written over, "" for ink that belongs to no version (margins, study panes, sketches).
 */
data class InkStroke(
    override val id: Long,
    override val layerId: Long,
    val icon: String?,
    override val book: Int,
    override val chapter: Int,
    val region: Region,
    val verse: Int,
    val isHighlight: Boolean,
    val color: Int,
    val width: Float,
    val points: FloatArray,
    val version: String = "",
) : Annotation
