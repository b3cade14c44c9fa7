/*
 * Holds a fixed, oldest-first list of eras, each pairing a period name and date range with the
 * books assigned to it. The data is built once when the object is first used and never changes.
 * Callers read it only through getEras.
 */
package com.tortabex.app.ui

/** The 66 books of the canon grouped by the historical period they were
 *  written in. Dates are necessarily approximate for much of the Old
 *  Testament. Ordered oldest-first. */
object BooksByDate {
    /**
     * Each entry in books pairs a book number with its own date label. List order is display
     * order, not numeric order: in "Saul, David and Solomon", 22 comes before 20 and 21. The name,
     * dates and labels hold trKey results, like AutoBackup.labelEn, which AutoBackup passes
     * through tr before showing it.
     */
    class Era(val name: String, val dates: String, val books: List<Pair<Int, String>>)

    /**
     * Era order runs oldest to newest, and a book's era decides where it is grouped, not its
     * number. For example, 18 sits in the first era next to 1, ahead of 2 through 5. A book's
     * label can span wider than its era's dates, as with 9 ("c. 1100–1010 BC") under an era
     * starting c. 1050 BC.
     */
    private val eras = listOf(
        Era(trKey("In the beginning"), trKey("to about 1800 BC"),
            listOf(1 to trKey("from creation"), 18 to trKey("c. 2000 BC"))),
        Era(trKey("Out of Egypt"), trKey("1446–1406 BC"),
            listOf(2 to trKey("1446 BC"), 3 to trKey("1445 BC"), 4 to trKey("1445–1406 BC"), 5 to trKey("1406 BC"))),
        Era(trKey("In the land"), trKey("c. 1406–1050 BC"),
            listOf(6 to trKey("c. 1406–1375 BC"), 7 to trKey("c. 1375–1050 BC"), 8 to trKey("c. 1100 BC"))),
        Era(trKey("Saul, David and Solomon"), trKey("c. 1050–931 BC"),
            listOf(9 to trKey("c. 1100–1010 BC"), 10 to trKey("c. 1010–970 BC"), 13 to trKey("c. 1010–970 BC"), 19 to trKey("mostly c. 1000 BC"),
                22 to trKey("c. 965 BC"), 20 to trKey("c. 970–930 BC"), 21 to trKey("c. 935 BC"))),
        Era(trKey("Two kingdoms"), trKey("931–586 BC"),
            listOf(11 to trKey("970–853 BC"), 12 to trKey("852–560 BC"), 14 to trKey("970–538 BC"), 29 to trKey("c. 835 BC"),
                32 to trKey("c. 785 BC"), 30 to trKey("c. 760 BC"), 28 to trKey("c. 755–715 BC"), 23 to trKey("c. 740–680 BC"),
                33 to trKey("c. 735–700 BC"), 34 to trKey("c. 663–612 BC"), 36 to trKey("c. 640–625 BC"), 24 to trKey("627–580 BC"),
                35 to trKey("c. 609–598 BC"))),
        Era(trKey("Exile in Babylon"), trKey("605–538 BC"),
            listOf(27 to trKey("605–536 BC"), 26 to trKey("593–571 BC"), 25 to trKey("586 BC"), 31 to trKey("after 586 BC"))),
        Era(trKey("Home again"), trKey("538–c. 430 BC"),
            listOf(15 to trKey("538–457 BC"), 37 to trKey("520 BC"), 38 to trKey("520–480 BC"), 17 to trKey("483–473 BC"),
                16 to trKey("445–432 BC"), 39 to trKey("c. 430 BC"))),
        Era(trKey("Jesus"), trKey("c. 5 BC–AD 30"),
            listOf(40 to trKey("c. 5 BC–AD 30"), 41 to trKey("c. AD 26–30"), 42 to trKey("c. 5 BC–AD 30"), 43 to trKey("c. AD 26–30"))),
        Era(trKey("The church and its letters"), trKey("AD 30–95"),
            listOf(44 to trKey("AD 30–62"), 59 to trKey("c. AD 45–49"), 48 to trKey("c. AD 49"), 52 to trKey("c. AD 50–51"),
                53 to trKey("c. AD 51"), 46 to trKey("c. AD 55"), 47 to trKey("c. AD 56"), 45 to trKey("c. AD 57"),
                49 to trKey("c. AD 60–62"), 51 to trKey("c. AD 60–62"), 57 to trKey("c. AD 60–62"), 50 to trKey("c. AD 61–62"),
                54 to trKey("c. AD 62–64"), 56 to trKey("c. AD 62–64"), 60 to trKey("c. AD 62–64"), 55 to trKey("c. AD 66–67"),
                61 to trKey("c. AD 66–67"), 58 to trKey("before AD 70"), 65 to trKey("c. AD 65–80"), 62 to trKey("c. AD 85–95"),
                63 to trKey("c. AD 85–95"), 64 to trKey("c. AD 85–95"), 66 to trKey("c. AD 95"))),
    )

    /**
     * Returns the same list instance on every call, typed as a read-only List, so callers share
     * one copy of the data.
     */
    fun getEras(): List<Era> = eras
}
