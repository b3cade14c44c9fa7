package com.tortabex.app.data

/**
 * The A–Z plan read from tab-separated lines: "M" rows give member names
 * (optionally marked "see"), "S" rows give a title, categories and aliases.
 */
class AzPlan(
    val member: Map<String, String>,
    val title: Map<String, String>,
    val category: Map<String, AzCategory>,
    val aliases: Map<String, List<String>>,
    /** key -> extra categories beyond the primary one. */
    val also: Map<String, List<AzCategory>> = emptyMap(),
    /** Members whose row is marked "see". */
    val pointers: Set<String> = emptySet(),
) {
    companion object {
        fun parse(lines: Sequence<String>): AzPlan {
            val member = HashMap<String, String>()
            val title = HashMap<String, String>()
            val category = HashMap<String, AzCategory>()
            val aliases = HashMap<String, List<String>>()
            val also = HashMap<String, List<AzCategory>>()
            val pointers = HashSet<String>()
            for (line in lines) {
                val p = line.split('\t')
                // Rows of other kinds, and M or S rows with too few fields, are skipped; a later
                // row for the same key overwrites an earlier one.
                when (p[0]) {
                    "M" -> if (p.size >= 3) {
                        member[p[1]] = p[2]
                        if (p.getOrNull(3) == "see") pointers.add(p[1])
                    }
                    "S" -> if (p.size >= 4) {
                        title[p[1]] = p[2]
                        // Unknown category names are dropped; the first known one is primary, so a
                        // row with none gets no category entry.
                        val cats = p[3].split(',').mapNotNull { c -> AzCategory.entries.find { it.name == c } }
                        cats.firstOrNull()?.let { category[p[1]] = it }
                        if (cats.size > 1) also[p[1]] = cats.drop(1)
                        // An empty alias field adds no entry.
                        p.getOrNull(4)?.takeIf { it.isNotEmpty() }?.let { aliases[p[1]] = it.split('|') }
                    }
                }
            }
            return AzPlan(member, title, category, aliases, also, pointers)
        }
    }
}
