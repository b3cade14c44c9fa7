package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.ui.tr

/**
 * Photos of Bible places, read from `study/placephotos.tsv`. Columns: place uid, the two picture
 * fields, artist, license, source and height; rows with fewer than seven columns are skipped.
 */
object PlacePhotos {
    /** A site photo plus its credit notice ("Photo: <artist>, <license>"). */
    class Photo(val picture: Illustration, val credit: String, val source: String)

    private val all = LangCache<Map<String, Photo>>()

    /**
     * An unknown uid gives null.
     */
    fun of(context: AppContext, uid: String): Photo? = all.get {
        runCatching {
            Localized.lines(context, "study/placephotos.tsv").filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val f = line.split('\t'); if (f.size < 7) return@mapNotNull null
                    // Blank parts drop out: artist "A" with no license gives "A"; both blank
                    // leaves no credit.
                    val credit = listOf(f[3], f[4]).filter { it.isNotBlank() }.joinToString(", ")
                    // A non-numeric height in f[6] falls back to 1100.
                    f[0] to Photo(
                        Illustration(0, 0, 0, 0, 0, "places", f[1], f[2], "", 0, 0,
                            f[6].toIntOrNull() ?: 1100, folder = "places"),
                        if (credit.isEmpty()) "" else tr("Photo: {0}", credit), f[5],
                    )
                }.toMap()
        }.getOrDefault(emptyMap())
    }[uid]
}
