package com.tortabex.app.data

import com.tortabex.app.platform.AppContext

/**
 * A small hand-mapped picture set, read from `study/<folder>.tsv` (`key<TAB>label<TAB>height`).
 * Rows without a numeric height are skipped; a missing or unreadable file gives an empty set.
 */
class PictureSet(private val folder: String) {
    private val all = LangCache<Map<String, Illustration>>()

    /**
     * Null both for an unknown key and for one whose pack is unavailable.
     */
    fun get(context: AppContext, key: String): Illustration? = load(context)[key]
        // Only pictures whose asset pack is available.
        ?.takeIf { Packs.available(context, it.asset) }

    private fun load(context: AppContext): Map<String, Illustration> = all.get {
        // Any failure reading or parsing the file yields an empty map, not an error.
        runCatching {
            Localized.lines(context, "study/$folder.tsv").filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val p = line.split('\t')
                    // A numeric height implies at least three columns, so p[1] below is in range.
                    val h = p.getOrNull(2)?.toIntOrNull() ?: return@mapNotNull null
                    // On duplicate keys toMap keeps the later row.
                    p[0] to Illustration(0, 0, 0, 0, 0, folder, p[0], p[1], "", 0, 0, h, folder = folder)
                }.toMap()
        }.getOrDefault(emptyMap())
    }

    companion object {
        val covers = PictureSet("covers")
        val customs = PictureSet("customs")
    }
}
