package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.ui.trKey

// The notes that live beside the text: who is speaking, the parallel accounts of the
// same moment, and the background of each chapter.
object ReadingHelps {
    private val speakers = LangCache<Map<Int, List<Speaker>>>()
    private val events = LangCache<List<SameEvent>>()
    private val backgrounds = LangCache<Map<Int, List<Triple<Int, Int, Background>>>>()

    // Who is speaking in this chapter.
    fun speakers(context: AppContext, book: Int, chapter: Int): List<Speaker> =
        loadSpeakers(context)[book * 1000 + chapter].orEmpty()

    // The same event, as another book tells it — every event with an account that
    // touches this chapter, ordered by where its earliest such account starts.
    fun sameEvents(context: AppContext, book: Int, chapter: Int): List<SameEvent> {
        // Verse keys pack book, chapter and verse as book*1_000_000 + chapter*1_000 + verse, so
        // book 43 chapter 3 spans 43003000..43003999, and an account counts if it overlaps that
        // span at all.
        val chapterLo = book * 1_000_000 + chapter * 1_000
        val chapterHi = chapterLo + 999
        return loadEvents(context).mapNotNull { event ->
            val inThis = event.accounts.filter { it.lo <= chapterHi && it.hi >= chapterLo }
            // Events with no account in this chapter are dropped here.
            inThis.minOfOrNull { it.lo }?.let { it to event }
        }.sortedBy { it.first }.map { it.second }
    }

    // The background notes whose chapter range covers this chapter, without repeats.
    fun backgrounds(context: AppContext, book: Int, chapter: Int): List<Background> {
        val found = (loadBackgrounds(context)[book] ?: emptyList())
            .filter { (start, end) -> chapter in start..end }
        return found.map { it.third }
            .distinct()
    }

    private fun loadSpeakers(context: AppContext): Map<Int, List<Speaker>> = speakers.get {
        // One bad number in any row throws, and the whole table then comes back empty, not just
        // that row.
        runCatching {
            Localized.lines(context, "study/speakers.tsv")
                .mapNotNull { line ->
                    val p = line.split('\t')
                    if (p.size < 4) null
                    else p[0].toInt() * 1_000 + p[1].toInt() to Speaker(p[2].toInt(), p[3])
                }
                .groupBy({ it.first }, { it.second })
        }.getOrDefault(emptyMap())
    }

    private fun loadEvents(context: AppContext): List<SameEvent> = events.get {
        runCatching {
            Localized.lines(context, "study/parallels.tsv")
                .mapNotNull { line ->
                    val p = line.split('\t')
                    if (p.size < 4) null
                    else Triple(p[0].toInt(), p[1], Account(p[2].toInt(), p[3].toInt(), p.getOrElse(4) { "" }))
                }
                .toList()
                .groupBy { it.first }
                .map { (id, rows) -> SameEvent(id, rows.first().second, rows.map { it.third }) }
        }.getOrDefault(emptyList())
    }

    private fun loadBackgrounds(context: AppContext): Map<Int, List<Triple<Int, Int, Background>>> = backgrounds.get {
        runCatching {
            Localized.lines(context, "study/backgrounds.tsv")
                .mapNotNull { line ->
                    val p = line.split('\t')
                    if (p.size < 6) null
                    else {
                        // Linked pairs are written "a-b" and comma-separated; pieces without
                        // exactly one dash are skipped.
                        val linked = p[5].split(',').mapNotNull { pair ->
                            val nums = pair.split('-'); if (nums.size == 2) nums[0].toInt() to nums[1].toInt() else null
                        }
                        p[0].toInt() to Triple(p[1].toInt(), p[2].toInt(), Background(p[3], p[4], linked))
                    }
                }
                .groupBy({ it.first }, { it.second })
        }.getOrDefault(emptyMap())
    }

    // Headings for the kinds of background help.
    val LABELS = listOf(
        trKey("Background"),
        trKey("In its time"),
        trKey("Written then"),
        trKey("Prophets then"),
    )
}
