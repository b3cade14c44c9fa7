package com.tortabex.app.data

import com.tortabex.app.model.CrossRef
import kotlin.comparisons.compareValues

class `SmartSearch$search$lambda$52$$inlined$sortedByDescending$1`<T> : Comparator<Any?> {
    /**
     * Higher votes come first because b is compared to a. Ties compare as equal.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as CrossRef).votes, (a as CrossRef).votes)
}
