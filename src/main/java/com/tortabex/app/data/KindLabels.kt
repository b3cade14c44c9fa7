/*
 * Translates a literary kind into the active language using a tab-separated table read from the
 * installed packs and kept in a cache. A compound kind such as "A · B" is translated part by part,
 * and any part without an entry stays as given.
 */
package com.tortabex.app.data

import androidx.compose.runtime.internal.StabilityInferred
import com.tortabex.app.platform.AppContext
import com.tortabex.app.ui.Lang
import okio.buffer

/** The name readers see for each literary kind, in the active language (see lang/<code>/study/kinds.tsv). */
object KindLabels {
    fun of(context: AppContext, kind: String): String {
        if (Lang.code == "en" || kind.isBlank()) return kind
        return cache.get {
            val path = "lang/${Lang.code}/study/kinds.tsv"
            // A missing or unreadable file gives an empty map, so every kind is returned
            // unchanged.
            val text = runCatching { if (Packs.hasFile(context, path)) Packs.open(context, path).buffer().use { it.readUtf8() } else null }.getOrNull()
                ?: return@get emptyMap()
            text.lineSequence()
                .filter { it.isNotEmpty() && !it.startsWith('#') && '\t' in it }
                .associate { it.substringBefore('\t') to it.substringAfter('\t') }
        }.let { map -> kind.split(" · ").joinToString(" · ") { map[it] ?: it } }
    }
    private val cache = LangCache<Map<String, String>>()
}
