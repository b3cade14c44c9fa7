/*
 * Finds a name's meaning in a per-language tab-separated file parsed into a map held in LangCache,
 * and can wrap that meaning in a translated sentence.
 */
package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.ui.tr

object NameMeanings {
    private val meanings: LangCache<Map<String, String>> = LangCache()

    fun of(context: AppContext, name: String): String? {
        val map = meanings.get {
            runCatching {
                Localized.lines(context, "study/namemeanings.tsv")
                    .mapNotNull { parseMeaningLine(it) }
                    .toMap()
            }.getOrDefault(emptyMap())
        }
        // Keeps only the letters a to z after lowercasing, so "Mary-Ann" looks up "maryann" and
        // accented letters are dropped.
        val key = name.lowercase().filter { it in 'a'..'z' }
        return map[key]
    }

    /** The meaning of [name] as a translated sentence, or null if it is unknown. */
    fun line(context: AppContext, name: String): String? =
        of(context, name)?.let { tr("The name means “{0}” (Hitchcock).", it) }

    private fun parseMeaningLine(line: String): Pair<String, String>? {
        val parts = line.split('\t')
        // Lines with fewer than three columns are skipped; the third column is the meaning and the
        // second is unused.
        if (parts.size < 3) return null
        return parts[0] to parts[2]
    }
}
