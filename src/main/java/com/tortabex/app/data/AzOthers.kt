package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence
import com.tortabex.app.ui.Lang
import com.tortabex.app.ui.tr

/**
 * Names listed as "other" bearers of a plain name, per A–Z key, read from
 * study/azothers.tsv, with the short line shown for each of them.
 */
object AzOthers {
    @Volatile
    private var others: Map<String, Set<Long>>? = null

    /**
     * Two threads may both load on first use; each builds the map from the same file, so whichever
     * write lands last holds the same content.
     */
    private fun all(context: AppContext): Map<String, Set<Long>> {
        others?.let { return it }
        // A missing or unreadable file gives an empty map, which is cached too, so the file is not
        // read again.
        val loaded = runCatching {
            context.assets.lineSequence("study/azothers.tsv")
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { l ->
                    val p = l.split('\t')
                    // ids can be empty — keep the row with an empty set instead
                    // of dropping the pair.
                    if (p.size < 2) null else p[0] to p[1].split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
                }
                .toMap()
        }.getOrDefault(emptyMap())
        return loaded.also { others = it }
    }

    fun isOther(context: AppContext, key: String, name: NameEntry): Boolean = isOther(context, key, name.id)
    /**
     * A key absent from the file counts as not an other.
     */
    fun isOther(context: AppContext, key: String, id: Long): Boolean = all(context)[key]?.contains(id) == true

    private val briefs = LangCache<Map<String, String>>()
    private fun brief(context: AppContext, uid: String): String? = briefs.get {
        runCatching {
            Localized.lines(context, "study/namebriefs.tsv")
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { l ->
                    val p = l.split('\t'); if (p.size >= 2 && p[1].isNotBlank()) p[0] to p[1] else null
                }.toMap()
        }.getOrDefault(emptyMap())
    }[uid]

    /**
     * The short line for a name that is another bearer of the section's plain name:
     * its localized brief, else its own brief when the language is English, else a
     * generic line. Null when the name is not such an other.
     */
    fun line(context: AppContext, az: AzItem, name: NameEntry): String? {
        if (!isOther(context, az.key, name)) return null
        // Rows with a blank brief were dropped when loading, so a blank localized line falls
        // through to the next choice.
        return brief(context, name.uid)
            ?: name.brief.takeIf { Lang.code == "en" && it.isNotBlank() }
            ?: tr("Another {0} than the best known: More tells of each one of the name.", az.title)
    }
}
