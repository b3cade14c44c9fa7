/*
 * Value class pairing an integer id and a text with a list of integer ranges.
 */
package com.tortabex.app.data

import kotlin.ranges.IntRange

data class Occurrence(val id: Int, val text: String, val words: List<IntRange>)
