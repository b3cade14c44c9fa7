package com.tortabex.app.data

import kotlin.comparisons.compareValues

class `SmartSearch$subjects$$inlined$sortedByDescending$1`<T> : Comparator<Any?> {
    /**
     * Longest second string comes first. Only the String half of each Pair is read.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Pair<*, String>).second.length, (a as Pair<*, String>).second.length)
}
