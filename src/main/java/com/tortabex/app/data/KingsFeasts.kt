@file:JvmName("KingsFeastsKt")

package com.tortabex.app.data

import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.AppContext

/**
 * The bundled study tables — kings, feasts, offerings, the divine names, the tribes —
 * each a plain TSV in `study/`, read through [Localized] and cached per interface
 * language. Blank lines and `#` comments are ignored, rows that are too short are
 * skipped, and a file that fails to read or parse yields an empty list.
 */
object KingsFeasts {

    val KINGDOMS = listOf("united", "judah", "israel")

    val SECTIONS = listOf("week", "spring", "autumn", "later", "mourning", "years")

    val OFFERING_SECTIONS = listOf("five", "with", "daily", "special")

    // Non-blank, non-comment lines, split on tabs.
    private fun rows(context: AppContext, path: String): Sequence<List<String>> =
        Localized.lines(context, path)
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }

    /** All the kings, in file order. */
    fun kings(context: AppContext): List<King> = kingsCache.get {
        // A cell that fails toInt, or an empty cell where a character is taken, throws here and
        // empties the whole list rather than skipping the row; that empty list stays cached until
        // the language changes.
        runCatching {
            rows(context, "study/kings.tsv")
                .mapNotNull(::parseKing)
                .toList()
        }.getOrDefault(emptyList())
    }

    /** All the feasts, in file order. */
    fun feasts(context: AppContext): List<Feast> = feastsCache.get {
        // A non-numeric month order in any row empties the whole list.
        runCatching { rows(context, "study/feasts.tsv").mapNotNull(::parseFeast).toList() }
            .getOrDefault(emptyList())
    }

    /** All the offerings, in file order. */
    fun offerings(context: AppContext): List<Offering> = offeringsCache.get {
        runCatching { rows(context, "study/offerings.tsv").mapNotNull(::parseOffering).toList() }
            .getOrDefault(emptyList())
    }

    /** The divine names, in file order. */
    fun godNames(context: AppContext): List<GodName> = godNamesCache.get {
        runCatching { rows(context, "study/godnames.tsv").mapNotNull(::parseGodName).toList() }
            .getOrDefault(emptyList())
    }

    /** The tribes, in file order. */
    fun tribes(context: AppContext): List<Tribe> = tribesCache.get {
        runCatching {
            // Extra cells keyed by slug; if this file fails, the tribes get empty cells.
            val short = runCatching {
                // Rows need a slug, title and body; when a slug repeats, the last row wins.
                rows(context, "study/tribeshort.tsv")
                    .filter { it.size >= 3 }
                    .associateBy { it[0] }
            }.getOrDefault(emptyMap())
            // A non-numeric rank in any row empties the list, while unreadable king and period
            // cells only become 0.
            rows(context, "study/tribes.tsv").mapNotNull { parseTribe(short, it) }.toList()
        }.getOrDefault(emptyList())
    }

    /**
     * Each table is cached separately, so one failing file leaves the other lists loaded.
     */
    private val kingsCache = LangCache<List<King>>()
    private val feastsCache = LangCache<List<Feast>>()
    private val offeringsCache = LangCache<List<Offering>>()
    private val godNamesCache = LangCache<List<GodName>>()
    private val tribesCache = LangCache<List<Tribe>>()

    // Eleven columns; the eighth holds [[link]] markers.
    private fun parseKing(p: List<String>): King? {
        // Columns past the eleventh are ignored, and an empty fifth cell throws instead of
        // skipping the row.
        if (p.size < 11) return null
        return King(
            p[0], p[1], p[2].toInt(), p[3].toInt(), p[4].first(), p[5],
            p[6], readLinks(p[7]), p[8], p[9], p[10],
        )
    }

    // Eleven required columns and two optional trailing ones.
    private fun parseFeast(p: List<String>): Feast? {
        // The twelfth and thirteenth cells default to empty; any further columns are ignored.
        if (p.size < 11) return null
        return Feast(
            section = p[0], name = p[1], hebrew = p[2], time = p[3],
            month = p[4].toInt(), remembers = p[5], kept = p[6], christ = p[7],
            read = readLinks(p[8]), picture = p[9], az = p[10],
            picture2 = if (11 < p.size) p[11] else "",
            caption2 = if (12 < p.size) p[12] else "",
        )
    }

    private fun parseOffering(p: List<String>): Offering? {
        // date is an optional trailing column.
        if (p.size < 10) return null
        return Offering(
            section = p[0], name = p[1], hebrew = p[2], offered = p[3],
            why = p[4], how = p[5], christ = p[6], read = readLinks(p[7]),
            picture = p[8], az = p[9],
            feast = if (10 < p.size) p[10] else "",
        )
    }

    // Thirteen columns; the seventh holds a single link, the eleventh a list of them.
    private fun parseGodName(p: List<String>): GodName? {
        // Only the first marker in the seventh cell is kept, and the field is null when there is
        // none.
        if (p.size < 13) return null
        return GodName(
            p[0], p[1], p[2], p[3], p[4], p[5],
            readLinks(p[6]).firstOrNull(),
            p[7], p[8], p[9],
            readLinks(p[10]),
            p[11], p[12],
        )
    }

    // Nineteen columns: the sixth to eighth hold a single link each, the ninth and
    // tenth are numbers (0 when unreadable), the seventeenth a list of links. The last
    // four fields come from the tribeshort.tsv row with the same slug.
    private fun parseTribe(short: Map<String, List<String>>, p: List<String>): Tribe? {
        if (p.size < 19) return null
        // Null when tribeshort.tsv has no row for this slug or could not be read.
        val mini = short[p[0]]
        return Tribe(
            key = p[0], name = p[1], order = p[2].toInt(), mother = p[3],
            meaning = p[4],
            named = readLinks(p[5]).firstOrNull(),
            jacob = readLinks(p[6]).firstOrNull(),
            moses = readLinks(p[7]).firstOrNull(),
            atSinai = p[8].toIntOrNull() ?: 0,
            later = p[9].toIntOrNull() ?: 0,
            side = p[10], camp = p[11], land = p[12],
            people = p[13], noteKind = p[14], note = p[15],
            read = readLinks(p[16]),
            picture = p[17],
            az = p[18],
            // Missing cells read as empty.
            landShort = mini?.getOrNull(1).orEmpty(),
            known = mini?.getOrNull(2).orEmpty(),
            noteShort = mini?.getOrNull(3).orEmpty(),
            about = mini?.getOrNull(4).orEmpty(),
        )
    }
}

// Reference marker inside data cells: [[fromVerseId-toVerseId|label]].
private val LINK = Regex("""\[\[(\d+)-(\d+)\|([^\]]*)]]""")

/** Every reference in a data string, in reading order. */
fun readLinks(s: String): List<ReadLink> =
    LINK.findAll(s).map(::readLink).toList()

private fun readLink(m: MatchResult): ReadLink {
    // A digit run too long for Int throws here, which empties the table being parsed.
    val lo = m.groupValues[1].toInt()
    val hi = m.groupValues[2].toInt()
    // The end verse is not raised to 1, so it may stay 0.
    return ReadLink(
        label = m.groupValues[3],
        passage = Passage(
            book = VerseId.book(lo),
            chapter = VerseId.chapter(lo),
            // A start on verse 0 is shown as verse 1.
            verse = VerseId.verse(lo).coerceAtLeast(1),
            endChapter = VerseId.chapter(hi),
            endVerse = VerseId.verse(hi),
        ),
    )
}
