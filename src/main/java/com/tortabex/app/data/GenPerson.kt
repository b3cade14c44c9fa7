package com.tortabex.app.data

import com.tortabex.app.ui.tr

/** One person in the genealogy. */
class GenPerson(
    val id: Int,
    val name: String,
    val title: String,
    val female: Boolean,
    val father: Int?,
    val mother: Int?,
    val partners: List<Int>,
    val birth: Int?,
    val death: Int?,
    /** A year the person is known to have been alive, when birth is unknown. */
    val active: Int?,
    /** Year of birth: the known year, else estimated from the generations. */
    val year: Int,
    val kind: Char,
    val x: Float,
    val nameId: Long?,
    val verses: IntArray,
) {
    /** The dates as printed: a span, a birth year, a year alive, or the estimated year. */
    val dates: String
        get() =
            when {
                // Checked in order: span, then birth, then active, so active shows only without a
                // birth year.
                birth != null && death != null -> tr("about {0}", span(birth, death))
                birth != null -> tr("born about {0}", Genealogy.yearLabel(birth))
                active != null -> tr("living about {0}", Genealogy.yearLabel(active))
                else -> tr("about {0} (estimated from the generations)", Genealogy.yearLabel(year))
            }

    // Years <= 0 are BC, counted as 1 - year.
    private fun span(
        a: Int,
        b: Int,
    ): String =
        when {
            // Both years BC, each shown as 1 - year: -99 and -49 give "100–50 BC".
            a <= 0 && b <= 0 -> tr("{0}–{1} BC", 1 - a, 1 - b)
            // A start after year 0 prints both years as AD.
            a > 0 -> tr("AD {0}–{1}", a, b)
            else -> tr("{0} BC – AD {1}", 1 - a, b)
        }
}
