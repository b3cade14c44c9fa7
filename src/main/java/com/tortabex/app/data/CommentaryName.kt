package com.tortabex.app.data

import kotlin.ranges.IntRange

/** A commentary's range-map record: the covered range and its book id. */
data class CommentaryName(val range: IntRange, val id: Long)
