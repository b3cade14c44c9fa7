package com.tortabex.app.data

/** Timeline helpers: row packing of year spans and the genealogy family views. */
object Timeline {

    /** The timeline's span in years. Negative years are BC. */
    const val START = -4099
    const val END = 150

    /** A person's bar on the timeline: (from, to, open). Without a death year the
     *  bar runs at least 70 years from birth and 10 past the active year, and is open. */
    fun span(p: GenPerson): Triple<Int, Int, Boolean> {
        // Without a birth year, the bar starts at the person's year.
        val from = p.birth ?: p.year
        val to = p.death
            ?: (maxOf(from + 70, (p.active ?: from) + 10))
        // Forces a bar at least one year long, even when death equals birth.
        return Triple(from, maxOf(to, from + 1), p.death == null)
    }

    /** The family around [p]: up to [up] ancestors along [g.line] (gold), the other
     *  children of each ancestor, and [down] levels of [p]'s descendants.
     *  Capped at [max] rows; each person appears once. */
    fun family(g: Genealogy, p: GenPerson, up: Int = 4, down: Int = 2,
               max: Int = 40): List<FamilyRow> {
        // take(up + 1) keeps p plus at most [up] ancestors.
        val chain = g.line(p).take(up + 1).reversed() // oldest ancestor first, p last
        val rows = ArrayList<FamilyRow>()
        val seen = HashSet<Int>()

        fun add(q: GenPerson, parent: Int?, gold: Boolean): Int? {
            // A null result (cap reached or person already placed) makes callers skip that
            // person's subtree.
            if (rows.size >= max || !seen.add(q.id)) return null
            val (f, t, open) = span(q)
            rows.add(FamilyRow(q, parent, gold, f, t, open))
            // The returned row index becomes the parent of later rows.
            return rows.size - 1
        }
        fun descendants(q: GenPerson, at: Int, levels: Int) {
            for (c in g.children[q.id] ?: emptyList()) {
                val i = add(c, at, false) ?: continue
                if (levels > 1) descendants(c, i, levels - 1)
            }
        }
        // Walks the chain from the oldest ancestor down to p, adding each
        // ancestor's other children beside the next link of the chain.
        fun walk(depth: Int, parent: Int?) {
            val q = chain[depth]
            val at = add(q, parent, true) ?: return
            if (depth == chain.lastIndex) { descendants(q, at, down); return }
            val next = chain[depth + 1]
            // Recursing before adding siblings gives the chain and p's descendants first claim on
            // the [max] rows.
            walk(depth + 1, at)
            for (c in g.children[q.id] ?: emptyList()) {
                if (c.id != next.id) add(c, at, false) // the other children only
            }
        }
        if (chain.isNotEmpty()) walk(0, null)
        return rows
    }

    /** Greedy first-fit packing of items, sorted by start, into rows where each
     *  item starts at least [gap] years after the previous one in its row ends. */
    fun <T> pack(items: List<T>, from: (T) -> Int, to: (T) -> Int, gap: Int): List<List<T>> {
        val rows = ArrayList<MutableList<T>>()
        val ends = ArrayList<Int>()
        for (e in items.sortedBy(from)) {
            // Lowest-numbered free row wins. With gap 5, a row ending at 100 takes an item
            // starting at 105 but not one at 104.
            val free = ends.indexOfFirst { it + gap <= from(e) }
            if (free >= 0) { rows[free].add(e); ends[free] = to(e) }
            else { rows.add(arrayListOf(e)); ends.add(to(e)) }
        }
        return rows
    }

    /** The line of ancestors leading to "Jesus Christ", oldest first; each row's
     *  parent is the row before it. Empty if that person is missing. */
    fun lineToJesus(g: Genealogy): List<FamilyRow> {
        val jesus = g.people.firstOrNull { it.title == "Jesus Christ" } ?: return emptyList()
        val ancestors = g.line(jesus).reversed() // index 0 = oldest ancestor
        return ancestors.mapIndexed { i, p ->
            val (f, t, open) = span(p)
            // Each ancestor's parent is the row just before it, matching the oldest-first order.
            FamilyRow(p, if (i == 0) null else i - 1, true,
                f, t, open)
        }
    }

    /** Assigns each span a row index by greedy first-fit, in order of start year,
     *  keeping at least [gap] years between neighbours in a row. */
    fun rows(spans: List<Pair<Int, Int>>, gap: Int): IntArray {
        val ends = ArrayList<Int>()
        val out = IntArray(spans.size)
        for (i in spans.indices.sortedBy { spans[it].first }) {
            val (f, t) = spans[i]
            val slot = ends.indexOfFirst { it + gap <= f }
            // A new row is appended with a placeholder end that is at once overwritten with t.
            ends[if (slot >= 0) slot else ends.size.also { ends.add(0) }] = t
            // ends.size - 1 is the row just appended.
            out[i] = if (slot >= 0) slot else ends.size - 1
        }
        return out
    }

    /** The starting person: the first of [here], else Abraham, else anyone. */
    fun start(g: Genealogy, here: List<GenPerson>): GenPerson? =
        here.firstOrNull()
            ?: (g.people.firstOrNull { it.title == "Abraham" }) ?: g.people.firstOrNull()
}
