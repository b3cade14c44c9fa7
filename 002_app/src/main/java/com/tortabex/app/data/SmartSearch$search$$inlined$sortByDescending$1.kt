package com.tortabex.app.data

import kotlin.comparisons.compareValues

class `SmartSearch$search$$inlined$sortByDescending$1`<T> : Comparator<Any?> {
    /**
     * b is compared before a, so the highest score comes first.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as SmartVerse).score, (a as SmartVerse).score)
}
