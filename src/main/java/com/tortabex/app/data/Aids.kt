package com.tortabex.app.data

import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.AppContext

/**
 * The study aids marked in the text. People and places come from the study data: a word whose
 * Strong's number stands for a name named in that verse, or the name's own spelling there. Hard
 * words, customs, symbols, Bible numbers and Bible A–Z subjects come from `study/aids.tsv`
 * (id, key, kind, category, title, its words joined by '|', text), found wherever those words
 * stand in a verse.
 */
object Aids {
    private class Listed(val entry: AidEntry, val words: List<Regex>)

    private val listed = LangCache<List<Listed>>()

    private fun listed(ctx: AppContext): List<Listed> = listed.get {
        // An unreadable file gives no aids rather than failing the page.
        runCatching {
            Localized.lines(ctx, "study/aids.tsv")
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val p = line.split('\t')
                    if (p.size < 7) return@mapNotNull null
                    val words = p[5].split('|').filter { it.isNotBlank() }.map {
                        Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(it.trim()) + "(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
                    }
                    Listed(AidEntry(p[0], p[1].toLong(), p[4], p[3], AidKind.valueOf(p[2]), p[6]), words)
                }.toList()
        }.getOrDefault(emptyList())
    }

    /** Every aid of the bundled list, in file order. */
    fun entries(ctx: AppContext): List<AidEntry> = listed(ctx).map { it.entry }

    /** Per verse number, the aids [on] allows in [verses] (verse number, text), in text order. */
    fun marks(
        ctx: AppContext, study: StudyRepository, version: String, book: Int, chapter: Int,
        verses: List<Pair<Int, String>>, on: AidSwitches,
    ): Map<Int, List<AidMark>> {
        if (!on.any) return emptyMap()
        val names = if (on.names) study.chapterNameStrongs(book, chapter) else emptyMap()
        val out = HashMap<Int, List<AidMark>>()
        for ((v, text) in verses) {
            val id = VerseId.of(book, chapter, v)
            val found = inVerse(ctx, study, version, id, text, names[id], on)
            if (found.isNotEmpty()) out[v] = found.map { it.first }
        }
        return out
    }

    /**
     * The aids on word [word] of a verse (as [StudyRepository.words] counts them), each with what it
     * stands for: a [NameEntry] for a person or place, else its [AidEntry]. With no such word, the
     * aids of the whole verse.
     */
    fun at(
        ctx: AppContext, study: StudyRepository, version: String, id: Int, verseText: String, word: Int,
        on: AidSwitches,
    ): List<Pair<AidMark, Any>> {
        if (!on.any) return emptyList()
        val names = if (on.names) study.chapterNameStrongs(VerseId.book(id), VerseId.chapter(id))[id] else null
        val all = inVerse(ctx, study, version, id, verseText, names, on)
        val w = StudyRepository.words(verseText).getOrNull(word) ?: return all
        return all.filter { (m, _) -> m.range.first <= w.last && w.first <= m.range.last }
    }

    private fun inVerse(
        ctx: AppContext, study: StudyRepository, version: String, id: Int, text: String,
        names: Map<String, NameEntry>?, on: AidSwitches,
    ): List<Pair<AidMark, Any>> {
        val out = ArrayList<Pair<AidMark, Any>>()
        if (!names.isNullOrEmpty()) {
            val tags = study.strongs(version, id)
            for ((i, r) in StudyRepository.words(text).withIndex()) {
                val word = text.substring(r)
                val e = tags.getOrNull(i)?.let { s -> StudyRepository.normalizeStrong(s)?.let { names[it] } }
                    ?: names.values.firstOrNull { it.name.equals(word, ignoreCase = true) }
                    ?: continue
                out += AidMark(r, AidKind.NAME, e.uid) to e
            }
        }
        for (a in listed(ctx)) if (on.allows(a.entry.kind)) for (re in a.words) {
            re.findAll(text).forEach { out += AidMark(it.range, a.entry.kind, a.entry.id) to a.entry }
        }
        return out.sortedBy { it.first.range.first }
    }
}
