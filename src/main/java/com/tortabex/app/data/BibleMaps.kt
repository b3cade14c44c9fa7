package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import kotlin.math.PI
import kotlin.math.cos

/** Bible atlas data, loaded lazily from assets/study/maps.tsv. */
object BibleMaps {
    const val KIND = "map"

    private val cache = LangCache<List<BibleMap>>()

    fun all(context: AppContext): List<BibleMap> = cache.get {
        // Any malformed line makes the whole file yield no maps rather than only some of them, and
        // that empty result is what gets cached.
        runCatching { parse(Localized.lines(context, "study/maps.tsv").toList()) }.getOrDefault(emptyList())
    }

    fun byId(context: AppContext, id: String): BibleMap? =
        all(context).firstOrNull { it.id == id }

    fun forChapter(context: AppContext, book: Int, chapter: Int): List<BibleMap> =
        all(context).filter { it.covers(book, chapter) }

    /**
     * Every map locator anchored in this chapter's scripture, in reading order, paired with the map
     * it points to.
     */
    fun inChapter(context: AppContext, book: Int, chapter: Int): List<Pair<BibleMap, InTextMap>> {
        // Verses are keyed as book*1_000_000 + chapter*1_000 + verse, so book 43 chapter 3 covers
        // 43_003_000..43_003_999.
        val start = book * 1_000_000 + chapter * 1_000
        val end = start + 999
        return all(context).flatMap { map ->
            map.inText.filter { it.verse in start..end }.map { map to it }
        }.sortedBy { it.second.verse }
    }

    /** The map an illustration points at, when it is a map locator. */
    fun ofPicture(context: AppContext, p: Illustration): Pair<BibleMap, InTextMap>? {
        if (p.kind != KIND) return null
        val ref = p.file.split('@')
        if (ref.size != 2) return null
        val map = byId(context, ref[0]) ?: return null
        // This compares against the verse as text because asPicture writes it after '@' with
        // toString.
        val anchor = map.inText.firstOrNull { it.verse.toString() == ref[1] } ?: return null
        return map to anchor
    }

    /**
     * Width over height for a map's frame: the longitude span, compressed by the cosine of the
     * centre latitude, over the latitude span, kept between 1.3 and 1.8.
     */
    fun aspect(m: BibleMap, t: InTextMap): Float {
        val v = t.view ?: listOf(m.south, m.west, m.north, m.east)
        val (s, w, n, e) = v
        val centreLatitude = (s + n) / 2
        // This converts degrees to radians. A centre at 31° gives about 0.857.
        val compression = cos(centreLatitude * PI / 180).toFloat()
        // For example, 2° of longitude times 0.857, over 1.5° of latitude, is about 1.14, which is
        // raised to 1.3.
        return (((e - w) * compression) / (n - s)).coerceIn(1.3f, 1.8f)
    }

    /** A map locator presented as the reader's native [Illustration]. */
    fun asPicture(m: BibleMap, t: InTextMap): Illustration {
        // For example, 43003016 splits into book 43, chapter 3, verse 16.
        val book = t.verse / 1_000_000
        val chapter = t.verse / 1_000 % 1_000
        val verse = t.verse % 1_000
        return Illustration(
            book, chapter, verse,
            chapter, verse,
            KIND, "${m.id}@${t.verse}", m.title, t.caption,
            chapter, verse,
            // Height suggested for a 1100-wide frame, from [aspect].
            (1100f / aspect(m, t)).toInt(),
            folder = "maps",
        )
    }

    /** Path of this map's art. */
    fun artPath(m: BibleMap): String = "map/art/${m.id}.jpg"

    // region: Parsing

    fun parse(lines: List<String>): List<BibleMap> {
        val maps = ArrayList<BibleMap>()
        var cur: BibleMap? = null
        fun flush(m: BibleMap?) { if (m != null) maps += m }

        for (line in lines) {
            if (line.isBlank() || line.startsWith("#")) continue
            val f = line.split('\t')
            // Detail lines seen before the first "map" line are dropped because cur is null.
            // Unknown record kinds are ignored.
            when (f[0]) {
                "map" -> {
                    // A map is only added when the next map row starts or, below, at end of input.
                    flush(cur)
                    val b = f[4].split(',').map(String::toFloat)
                    // "10-12" gives 10..12 and "5" gives 5..5. An entry with a non-numeric part is
                    // skipped.
                    val t = f[5].split(',').mapNotNull { run { val r = it.split('-').map { n -> n.toLongOrNull() ?: return@run null }; r.first()..r.last() } }
                    cur = BibleMap(f[1], f[2], f[3], b[0], b[1], b[2], b[3], t, emptyList(), emptyList(), emptyList())
                }
                "text" -> cur = cur?.copy(inText = cur.inText + InTextMap(f[1].toInt(), f[2].split("; ").filter(String::isNotBlank).toSet(), f[3], f.getOrNull(4)?.takeIf(String::isNotBlank)?.split(',')?.map(String::toFloat)))
                // Region outline points carry no name.
                "region" -> cur = cur?.copy(regions = cur.regions + MapLine(f[1], f[2], f[3].split("; ").map { p -> p.split(',').map(String::toFloat).let { MapPlace("", it[0], it[1]) } }))
                // The name may itself contain commas; the last two fields are the coordinates
                "route" -> cur = cur?.copy(routes = cur.routes + MapLine(f[1], f[2], f[3].split("; ").map { p -> p.split(',').let { c -> MapPlace(c.dropLast(2).joinToString(","), c[c.size - 2].toFloat(), c.last().toFloat()) } }))
                "place" -> cur = cur?.copy(places = cur.places + MapPlace(f[1], f[2].toFloat(), f[3].toFloat()))
            }
        }
        // The last map is never followed by another "map" line, so it is added here.
        flush(cur)
        return maps
    }

    // endregion
}
