package com.tortabex.app.ui

import com.tortabex.app.data.YouVersion
import kotlin.comparisons.compareValues

/** Orders online catalog entries by title. */
class TitleComparator : Comparator<YouVersion.Info> {
    /**
     * For string titles, ordering is case-sensitive, so uppercase sorts before lowercase.
     */
    override fun compare(a: YouVersion.Info, b: YouVersion.Info) =
        compareValues(a.title, b.title)
}
