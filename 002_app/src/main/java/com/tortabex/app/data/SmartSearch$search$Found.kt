package com.tortabex.app.data

/**
 * Three lookups keyed by Int. text holds ids only, with no String attached.
 */
class `SmartSearch$search$Found`(
    val lemma: Map<Int, String>,
    val text: Set<Int>,
    val notes: Map<Int, String>
)
