/*
 * Looks up a uid's label for the current language in a tab-separated pack file parsed into a
 * LangCache map, and falls back to the English text.
 */
package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.ui.Lang
import okio.buffer

object NameLabels {
    private val cache = LangCache<Map<String, String>>()

    fun of(context: AppContext, uid: String, english: String): String {
        if (Lang.code == "en") return english
        return cache.get {
            val path = "lang/${Lang.code}/study/names.tsv"
            val tsv = runCatching {
                if (Packs.hasFile(context, path)) Packs.open(context, path).buffer().use { it.readUtf8() } else null
            }.getOrNull() ?: return@get emptyMap()
            buildMap {
                tsv.lineSequence().filter { it.isNotEmpty() && !it.startsWith('#') }.forEach {
                    val tab = it.indexOf('\t')
                    // Splits at the first tab only, and tab > 0 skips lines with no key, so
                    // "u1\tA\tB" maps u1 to "A\tB"; a later duplicate uid overwrites an earlier
                    // one.
                    if (tab > 0) put(it.substring(0, tab), it.substring(tab + 1))
                }
            }
        }[uid] ?: english
    }
}
