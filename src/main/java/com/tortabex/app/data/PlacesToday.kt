package com.tortabex.app.data

import com.tortabex.app.platform.AppContext

/**
 * What a place is like today, read from the localized study/placestoday.tsv keyed by uid.
 * If the file cannot be read the map is empty, so every lookup may return null.
 */
object PlacesToday {
    private val lines = LangCache<Map<String, List<String>>>()

    private fun all(context: AppContext): Map<String, List<String>> = lines.get {
        try {
            Localized.lines(context, "study/placestoday.tsv")
                .mapNotNull { it.split('\t').let { f -> if (f.size < 2) null else f[0] to f.drop(1) } }
                .toMap()
        } catch (_: Throwable) { emptyMap() }
    }

    /**
     * first() cannot throw, since every kept entry has at least one field after the uid.
     */
    fun line(context: AppContext, uid: String): String? = all(context)[uid]?.first()
    fun others(context: AppContext, uid: String): String? = all(context)[uid]?.getOrNull(1)

    /**
     * Entries that are not places always get null.
     */
    fun of(context: AppContext, n: NameEntry): String? = if (n.place) line(context, n.uid) else null
}
