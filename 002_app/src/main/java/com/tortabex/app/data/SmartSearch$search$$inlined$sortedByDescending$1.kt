package com.tortabex.app.data

import kotlin.comparisons.compareValues

class `SmartSearch$search$$inlined$sortedByDescending$1`<T> : Comparator<Any?> {
    /**
     * Reversed arguments put the lemma with the most uses first.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as SmartLemma).uses, (a as SmartLemma).uses)
}
