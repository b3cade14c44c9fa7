package com.tortabex.app.data

/**
 * Shared timeline math: lifespans, family rows and first-fit row packing.
 */
object Timeline {

    /** Year span of the timeline (negative years are BC). */
    const val START = -4199
    const val END = 150

    /** End year of the church timeline. */
    const val CHURCH_END = 2010

    /** [from, to, openEnd] in years: from = birth, or the known year; to = death,
     *  or an estimate from the lifespan and active year when the death is unknown.
     *  The span is at least one year long. openEnd = the death is unknown. */
    fun span(p: GenPerson): Triple<Int, Int, Boolean> {
        val from = p.birth ?: p.year
        // With no death known, the end is 70 years after the start or 10 after the active year,
        // whichever is later. For example, birth -1000 and active -970 give max(-930, -960) =
        // -930.
        val to = p.death ?: maxOf(from + 70, (p.active ?: from) + 10)
        // This keeps the span at least one year long when a recorded death is not after the start.
        return Triple(from, maxOf(to, from + 1), p.death == null)
    }

    /** Family rows around [p]: up to [up] ancestors read down to [p] as gold rows,
     *  the other children of each ancestor beside the line, and [down] generations
     *  of [p]'s descendants. At most [max] rows; nobody appears twice. */
    fun family(g: Genealogy, p: GenPerson, up: Int = 4, down: Int = 2, max: Int = 40): List<FamilyRow> {
        // The first up+1 entries of line(p) are kept, then reversed, so the last entry of chain is
        // the one whose descendants get added.
        // oldest ancestor first, p last
        val chain = g.line(p).take(up + 1).reversed()
        val rows = ArrayList<FamilyRow>()
        val seen = HashSet<Int>()
        if (chain.isNotEmpty()) familyWalk(chain, down, g, rows, max, seen, 0, null)
        return rows
    }

    private fun familyDescendants(
        g: Genealogy, rows: ArrayList<FamilyRow>, cap: Int,
        seen: HashSet<Int>, q: GenPerson, at: Int, levels: Int,
    ) {
        for (c in g.children[q.id].orEmpty()) {
            val i = familyAdd(rows, cap, seen, c, at, false) ?: continue
            if (levels > 1) familyDescendants(g, rows, cap, seen, c, i, levels - 1)
        }
    }

    private fun familyAdd(
        rows: ArrayList<FamilyRow>, cap: Int, seen: HashSet<Int>,
        q: GenPerson, parent: Int?, gold: Boolean,
    ): Int? {
        // A null result (cap reached or person already placed) makes callers skip that
        // person's subtree.
        // The cap is checked first, so a person refused for lack of room is not marked as seen.
        if (rows.size >= cap || !seen.add(q.id)) return null
        val (f, t, open) = span(q); rows.add(FamilyRow(q, parent, gold, f, t, open))
        // The returned row index becomes the parent of later rows.
        return rows.lastIndex
    }

    // Walks the chain from the oldest ancestor down to p, adding each
    // ancestor's other children beside the next link of the chain.
    private fun familyWalk(
        chain: List<GenPerson>, down: Int, g: Genealogy, rows: ArrayList<FamilyRow>,
        cap: Int, seen: HashSet<Int>, depth: Int, parent: Int?,
    ) {
        val q = chain[depth]
        // A full list or a repeated person ends the walk, and no descendants are added below it.
        val at = familyAdd(rows, cap, seen, q, parent, true) ?: return
        if (depth == chain.lastIndex) {
            familyDescendants(g, rows, cap, seen, q, at, down); return
        }
        val next = chain[depth + 1]
        // Recursing before adding siblings means the whole gold line and its descendants take rows
        // ahead of side branches when the cap is reached.
        familyWalk(chain, down, g, rows, cap, seen, depth + 1, at)
        // the other children only
        for (c in g.children[q.id].orEmpty()) if (c.id != next.id) familyAdd(rows, cap, seen, c, at, false)
    }

    /** Greedy first-fit packing of [items] into rows by their [from]..[to] spans,
     *  keeping at least [gap] between neighbours in the same row. */
    fun <T> pack(items: List<T>, from: (T) -> Int, to: (T) -> Int, gap: Int): List<List<T>> {
        val rows = ArrayList<MutableList<T>>(); val ends = ArrayList<Int>()
        for (e in items.sortedBy(from)) {
            // The row that last ended at 100 accepts a span from 105 with a gap of 5. Sorting by
            // start lets the first row that fits take the item.
            val idx = ends.indexOfFirst { it + gap <= from(e) }
            if (idx >= 0) { rows[idx].add(e); ends[idx] = to(e) } else { rows.add(arrayListOf(e)); ends.add(to(e)) }
        }
        return rows
    }

    /** The line of ancestors leading to "Jesus Christ", oldest first; each row's
     *  parent is the row before it. Empty if that person is missing. */
    fun lineToJesus(g: Genealogy): List<FamilyRow> {
        val jesus = g.people.firstOrNull { it.title == "Jesus Christ" } ?: return emptyList()
        return g.line(jesus).reversed().mapIndexed { i, p ->
            val (f, t, open) = span(p)
            FamilyRow(p, (i - 1).takeIf { it >= 0 }, true, f, t, open)
        }
    }

    /**
     * Assign each span [(from,to)] a row so spans sharing a row don't overlap,
     * with [gap] units of breathing room between non-overlapping spans. Greedy
     * first-fit after sorting by from. Returns rows per input index.
     */
    fun rows(spans: List<Pair<Int, Int>>, gap: Int): IntArray {
        val ends = ArrayList<Int>(); val out = IntArray(spans.size)
        // out is indexed by the original position, even though spans are placed in start order.
        for (i in spans.indices.sortedBy { spans[it].first }) {
            val (f, t) = spans[i]
            val idx = ends.indexOfFirst { it + gap <= f }
            if (idx >= 0) { ends[idx] = t; out[i] = idx } else { ends.add(t); out[i] = ends.lastIndex }
        }
        return out
    }

    /** A drawn bar: one FamilyRow, or several leaf siblings with the same parent
     *  and the same span merged into one. [row] is the packed row of the bar. */
    class FamilyBar(val members: List<Int>, val row: Int)

    fun familyBars(rows: List<FamilyRow>): List<FamilyBar> {
        val parents = rows.mapNotNull { it.parent }.toSet()
        val groups = LinkedHashMap<Any, MutableList<Int>>()
        rows.forEachIndexed { i, r ->
            // Non-gold leaf rows sharing parent and span go into one group;
            // every other row keeps a group of its own, keyed by its index.
            val key = if (!r.gold && r.parent != null && i !in parents)
                // A list key compares by value, so matching siblings share one group. It never
                // equals an Int index key.
                listOf(r.parent, r.from, r.to, r.openEnd) else i
            groups.getOrPut(key) { ArrayList() }.add(i)
        }
        val bunches: List<List<Int>> = groups.values.toList()
        /**
         * All members share one span, so the first member's span is used. A gap of 0 allows a bar
         * to start the year another ends.
         */
        val at = rows(bunches.map { rows[it[0]].from to rows[it[0]].to }, 0)
        return bunches.mapIndexed { n, l -> FamilyBar(l, at[n]) }
    }

    /** The starting person: the first of [here], else Abraham, else anyone. */
    fun start(g: Genealogy, here: List<GenPerson>): GenPerson? =
        here.firstOrNull() ?: g.people.firstOrNull { it.title == "Abraham" } ?: g.people.firstOrNull()
}
