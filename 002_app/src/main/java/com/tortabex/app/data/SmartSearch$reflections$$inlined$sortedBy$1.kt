package com.tortabex.app.data

import kotlin.comparisons.compareValues

class `SmartSearch$reflections$$inlined$sortedBy$1`<T> : Comparator<Any?> {
    /**
     * Earlier start comes first. A non-SmartReflection item throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as SmartReflection).start, (b as SmartReflection).start)
}
