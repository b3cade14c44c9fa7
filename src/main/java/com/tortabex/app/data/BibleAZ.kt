package com.tortabex.app.data

internal fun <K, V> HashMap<K, V>.putIfAbsentCompat(k: K, v: V) {
    if (!containsKey(k)) put(k, v)
}

// Plain first sentence of a text: [[target|label]] links reduced to their label,
// emphasis marks dropped.
internal fun firstSentence(text: String): String {
    val t = Regex("[*_]").replace(Regex("\\[\\[[^|\\]]*\\|([^\\]]*)]]").replace(text, "\$1"), "").trim()
    // The end mark is kept and the sentence capped at 160 characters; without one, 140.
    Regex("[.!?](\\s|$)").find(t)?.range?.first?.let { end -> return t.substring(0, end + 1).take(160) }
    return t.take(140)
}

/**
 * Bible A–Z: one alphabetical index stitched together from the bundled references (dictionary
 * entries, topics, names and topical aids).
 *
 * Identity is a [key]: the lowercased headword with parenthetical qualifiers and punctuation
 * stripped and a leading "the" dropped. Sources that land on one key merge into one [AzItem], which
 * keeps a link back to every source. With a plan, the plan maps each source member to its key; a
 * member mapped to [LEFT_OUT] gets no entry.
 */
object BibleAZ {

    /** Aid categories that are kept out of the index. */
    val VERSE_ONLY: Set<String> = setOf("verse", "quote", "dig", "who", "date", "prayer", "miracle", "parable", "fulfilled")

    /** Plan key marking a source member that is left out of the index. */
    const val LEFT_OUT = "-"

    /** The identity key for a display [title]. */
    fun key(title: String): String =
        title.lowercase()
            .replace(Regex("\\([^)]*\\)"), " ")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ").trim()
            .removePrefix("the ")

    /**
     * Title-case a headword that the source lists all in capitals; leave anything already mixed or
     * lowercase untouched (so names like ``DeBORAH`` or ``McPherson`` survive). Pure function.
     */
    private fun tidy(t: String): String {
        if (t.any { it.isLowerCase() }) return t
        // A headword without letters, such as digits only, has nothing to case and is returned as
        // given.
        if (t.none { it.isLetter() }) return t
        // Splits on single spaces only, so "SON OF GOD" becomes "Son Of God", and "AARON'S ROD"
        // becomes "Aaron's Rod".
        return t.lowercase().split(' ').joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
        }
    }

    /**
     * Build the full index from the sources and the optional [plan]. [articles] are summaries by key;
     * [titles] are display titles by key that take precedence over the English title.
     */
    fun build(
        dictionary: List<Pair<Long, String>>,
        topics: List<Pair<Long, String>>,
        names: List<AzName>,
        aids: List<AidEntry>,
        plan: AzPlan? = null,
        articles: Map<String, String> = emptyMap(),
        titles: Map<String, String> = emptyMap(),
    ): Index {
        val items = LinkedHashMap<String, AzItem>()

        // Without a plan, the first source to create an entry gives it its title.
        val planned = plan != null
        // Order matters without a plan: aids run first, then names, then dictionary headwords, so
        // each later source only titles an entry that no earlier source filled.
        for (a in aids) if (a.category !in VERSE_ONLY && a.category != "az") {
            buildItem(plan, items, titles, a.title, "a:${a.id}")?.let { item ->
                item.aids += a
                // Only the first aid for an entry retitles it; later aids that merge into the same
                // key keep that title.
                if (!planned && item.aids.size == 1) item.title = a.title
            }
        }
        // The bundled name list, most-referenced first.
        for (n in names.sortedByDescending { it.refs }) {
            buildItem(plan, items, titles, n.name, "n:${n.id}")?.let { item ->
                if (!planned && item.names.isEmpty() && item.aids.isEmpty()) item.title = n.name
                item.names += n
            }
        }
        // Members the plan lists as pointers are recorded as "see" links rather than as content.
        val see = plan?.pointers ?: emptySet()
        for ((id, t) in dictionary) {
            val item = buildItem(plan, items, titles, t, "d:$id") ?: continue
            if ("d:$id" !in see) {
                // Dictionary headwords title an entry only when no aid, name or earlier headword
                // reached it. Topics never set a title.
                if (!planned && item.dictionaries.isEmpty() && item.names.isEmpty() && item.aids.isEmpty())
                    item.title = tidy(t)
                item.dictionaries += id
            } else {
                item.seeDictionaries += id
            }
        }
        for ((id, t) in topics) {
            buildItem(plan, items, titles, t, "t:$id")?.let { item ->
                if ("t:$id" in see) item.seeTopics += id else item.topics += id
            }
        }
        // Planned subjects that no source created get an entry when there is an article for them.
        plan?.let { p ->
            for ((k, t) in p.title)
                // A planned key with no article gets no entry, and a key some source already
                // created keeps its source-built title.
                if (k !in items && k in articles)
                    items[k] = buildNewItem(p, titles, k, t)
        }
        // Articles for keys with no entry are ignored.
        for ((k, summary) in articles) items[k]?.article = summary
        // Sorted by the key of the displayed title, so a retitled entry files under its shown
        // name. Equal keys fall back to the raw title.
        val all = items.values.sortedWith(compareBy({ key(it.title) }, { it.title }))
        return Index(all)
    }

    /**
     * A new entry for [k]: titled by [titles] when it has a non-blank one, else by the plan's title,
     * else by the tidied source [title]. The English title is kept as an alias when it isn't shown.
     */
    private fun buildNewItem(
        plan: AzPlan?,
        titles: Map<String, String>,
        k: String,
        title: String,
    ): AzItem {
        // A plan without a title for this key falls back to the tidied, trimmed source title.
        val english = plan?.title?.get(k) ?: tidy(title.trim())
        val own = titles[k]?.takeIf { it.isNotBlank() }
        return AzItem(k, own ?: english).apply {
            if (plan != null) {
                category = plan.category[k]
                alsoIn = plan.also[k] ?: emptyList()
                aliases = plan.aliases[k] ?: emptyList()
            }
            if (own != null && own != english) aliases += english
            // Alias keys that are empty or equal the entry's own key are dropped, so an alias
            // never matches its own entry twice.
            aliasKeys = aliases.map { key(it) }.filter { it.isNotEmpty() && it != k }.distinct()
        }
    }

    /**
     * The entry for a source [member]: keyed by the plan when it maps the member, else by [key] of
     * [title]. Returns null for an empty key or a member mapped to [LEFT_OUT].
     */
    private fun buildItem(
        plan: AzPlan?,
        items: LinkedHashMap<String, AzItem>,
        titles: Map<String, String>,
        title: String,
        member: String,
    ): AzItem? {
        // The plan's mapping wins even when the title has an empty key. The empty-key bail-out
        // applies only to the fallback, so a planned member is never dropped for an empty title.
        val k = plan?.member?.get(member) ?: key(title).ifEmpty { return null }
        if (k == LEFT_OUT) return null
        return items.getOrPut(k) { buildNewItem(plan, titles, k, title) }
    }

    class Index(val all: List<AzItem>) {
        private val byKey = all.associateBy { it.key }
        // Reverse lookups from a source id to its merged entry.
        private val byName = HashMap<Long, AzItem>().also { m -> all.forEach { i -> i.names.forEach { m[it.id] = i } } }
        // A pointed headword resolves to the item that lists it in `seeDictionaries`.
        private val byDictionary = HashMap<Long, AzItem>().also { m ->
            all.forEach { i -> (i.dictionaries + i.seeDictionaries).forEach { m[it] = i } }
        }
        // Pointed topics resolve the same way via `seeTopics`.
        private val byTopic = HashMap<Long, AzItem>().also { m ->
            all.forEach { i -> (i.topics + i.seeTopics).forEach { m[it] = i } }
        }
        private val byAid = HashMap<Long, AzItem>().also { m -> all.forEach { i -> i.aids.forEach { m[it.key] = i } } }
        private val byAidId = HashMap<String, AzItem>().also { m -> all.forEach { i -> i.aids.forEach { m[it.id] = i } } }
        /** Another spelling of the same subject → its merged entry; the first entry to claim a spelling keeps it. */
        private val byAlias = HashMap<String, AzItem>().also { m ->
            all.forEach { i -> i.aliasKeys.forEach { m.putIfAbsentCompat(it, i) } }
        }

        fun forKey(key: String): AzItem? = byKey[key]

        /**
         * Resolve a name to its index entry: the exact key, then an alias key, then for
         * "Surname, First" the flipped order (or the surname alone), then the top search hit, but
         * only if its key starts with the name's key or has it as an alias.
         */
        fun find(name: String): AzItem? {
            val k = key(name)
            // An empty key would prefix-match every entry in the final search check, so it
            // resolves to nothing.
            if (k.isEmpty()) return null
            byKey[k]?.let { return it }
            byAlias[k]?.let { return it }
            if (',' in name) {
                // A comma is known to be present, so there are always two parts: "Smith, John"
                // gives the flipped key "john smith" and the surname key "smith".
                val (surname, first) = name.split(',', limit = 2).map { it.trim() }
                val flipped = byKey[key("$first $surname")]
                    ?: byAlias[key("$first $surname")]
                    ?: byKey[key(surname)]
                if (flipped != null) return flipped
            }
            // Summary and mention hits can come first in the search, so the top hit is accepted
            // only when its key or an alias ties it to the name.
            return search(name, null).firstOrNull()?.takeIf { it.key.startsWith(k) || k in it.aliasKeys }
        }

        fun forName(id: Long): AzItem? = byName[id]
        fun forDictionary(id: Long): AzItem? = byDictionary[id]
        fun forTopic(id: Long): AzItem? = byTopic[id]
        fun forAid(key: Long): AzItem? = byAid[key]
        fun forAidId(id: String): AzItem? = byAidId[id]

        /**
         * Live autocomplete. An empty query lists every entry (of [category], if given). Otherwise
         * entries are ranked by how strongly they match: exact key → alias key → key or alias starts
         * with the query → a word of the key starts with it → key contains it → entry is in
         * [mentions] → summary contains the query. Entries that don't match are dropped. Ties break
         * on higher [AzItem.weight], then shorter key, then key.
         */
        fun search(query: String, category: AzCategory?, mentions: Set<AzItem> = emptySet()): List<AzItem> {
            val q = key(query)
            val pool = if (category == null) all else all.filter { category in it.categories }
            // An empty query returns the pool unranked, in index order.
            if (q.isEmpty()) return pool
            fun rank(i: AzItem): Int {
                if (i.key == q) return 0
                if (q in i.aliasKeys) return 1
                if (i.key.startsWith(q)) return 2
                if (i.aliasKeys.any { it.startsWith(q) }) return 2
                val words = i.key.split(' ')
                if (words.any { it.startsWith(q) }) return 3
                if (i.key.contains(q)) return 4
                if (i in mentions) return 5
                // Matches the trimmed raw query, case-insensitively, because summaries are free
                // text and not keys.
                if (i.summary?.contains(query.trim(), ignoreCase = true) == true) return 6
                // 9 marks no match; these entries are filtered out before sorting.
                return 9
            }
            // Weight is negated so heavier entries sort first within a rank.
            return pool
                .map { it to rank(it) }
                .filter { it.second < 9 }
                .sortedWith(compareBy({ it.second }, { -it.first.weight }, { it.first.key.length }, { it.first.key }))
                .map { it.first }
        }
    }
}
