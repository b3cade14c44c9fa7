package com.tortabex.app.data

import com.tortabex.app.model.BookInfo

/**
 * Finds biblical names in commentary text and resolves each occurrence to a
 * name id, using the name index, the glosses and the chapter's KJV name tags.
 */
object CommentaryNames {

    private class Name(val id: Long, val place: Boolean, val refs: Int)
    /** The names a key can stand for: the name's own keys, and keys taken from glosses. */
    private class Called(
        val own: MutableList<Name> = mutableListOf(),
        val other: MutableList<Name> = mutableListOf(),
    ) {
        /**
         * For example, if the own names have at most 3 refs, a gloss-only name needs more than 30.
         * If any own name has 10 or more refs, no gloss-only name gets in. With no own names, most
         * is 0, so any gloss name with refs above 0 counts.
         */
        val likely by lazy {
            // a gloss-only name counts only when the own names are rare and it is far more common
            val most = own.maxOfOrNull { it.refs } ?: 0
            own + other.filter { most < 10 && it.refs > 10 * most }
        }
    }

    // Words that are never marked as names.
    private val NEVER = setOf(
        "on", "so", "sin", "put", "straight", "east", "ram", "ephod", "hesed", "chesed",
        "ephah", "cherub", "melech", "heres", "geber", "hebrews",
    )
    // Names that are not marked at the start of a sentence.
    private val MID_SENTENCE = setOf("mark", "job", "lot", "gad")
    // Gloss words that are never taken as names.
    private val NOT_NAMES = setOf("god", "lord", "christ", "jehovah", "the")
    // A name after one of these is a book title.
    private val BOOK_BEFORE = listOf("book of", "Gospel of", "letter to the", "letters to the")

    // a run of capitalized words, hyphenated parts included
    private val WORD = Regex("[A-Z][a-z]+(?:-[A-Za-z][a-z]+)*")
    // Gentile and demonym endings
    private val GENTILE = Regex("(ites?|ians?|ines?|ims?|ans?|ish|eks?|ews?|iles?)$")

    private fun key(s: String) = s.lowercase().replace('-', ' ') // hyphenated names match their spaced form

    // The index is built once, under a lock.
    private val lock = Any()
    /**
     * Volatile so the unlocked fast path sees a map fully built by another thread.
     */
    @Volatile private var index: Map<String, Called>? = null

    private fun index(study: StudyRepository): Map<String, Called> {
        index?.let { return it }
        synchronized(lock) {
            // Checked again under the lock because another thread may have built the index while
            // this one waited.
            index?.let { return it }
            val m: MutableMap<String, Called> = HashMap()
            val byId = HashMap<Long, Name>()
            for ((id, name, placeRefs) in study.nameIndex()) {
                val e = Name(id, placeRefs.first, placeRefs.second)
                byId[id] = e
                addName(m, key(name), e, own = true)
                // "X Mount" is also found as "Mount X"
                if (name.endsWith(" Mount"))
                    addName(m, "mount ${key(name.removeSuffix(" Mount"))}", e, own = true)
            }
            for ((id, kjv) in study.nameGlosses()) {
                val e = byId[id] ?: continue
                // the gloss after the last "--", without parenthesized parts
                val head = kjv.substringAfterLast("--").replace("\\(.*?\\)".toRegex(), "").trim()
                // only a capitalized word that opens the gloss
                val word = WORD.find(head)?.takeIf { it.range.first == 0 }?.value ?: continue
                val w = key(word)
                if (w.length < 3 || w in NEVER || w in NOT_NAMES) continue
                // For example, "israelites" ends in "ites" and is dropped.
                if (GENTILE.containsMatchIn(w)) continue
                addName(m, w, e, own = false)
            }
            index = m
            return m
        }
    }

    /**
     * Per section, per non-blank paragraph, the name occurrences to mark.
     * A name id is marked at most once per section.
     */
    fun marks(
        study: StudyRepository,
        sections: List<CommentarySection>,
        book: Int,
        chapter: Int,
        books: List<BookInfo>,
        kjv: List<Pair<Int, String>> = emptyList(),
    ): List<List<List<CommentaryName>>> {
        val idx = index(study)
        // Verse ids are book * 1,000,000 + chapter * 1000 + verse, so book 43, chapter 3, verse 16
        // is 43003016, and book 43 spans 43000000..43999999.
        val inBook = study.nameCounts(book * 1_000_000, book * 1_000_000 + 999_999)
        val inChapter = study.nameCounts(
            book * 1_000_000 + chapter * 1000,
            book * 1_000_000 + chapter * 1000 + 999,
        )
        // per verse, the capitalized words the KJV Strong's tags tie to a name
        val tagged = HashMap<Int, HashMap<String, Long>>() // verse → word-key → name
        val byStrong = study.chapterNameStrongs(book, chapter)
        for ((v, verse) in kjv) {
            val verseId = book * 1_000_000 + chapter * 1000 + v
            val onVerse = byStrong[verseId] ?: continue
            // A failed Strong's lookup is treated as an untagged verse rather than an error.
            val tags = runCatching { study.strongs("KJV", verseId) }.getOrDefault(emptyList())
            val found = HashMap<String, Long>()
            for ((i, r) in StudyRepository.words(verse).withIndex()) {
                val s = tags.getOrNull(i) ?: continue              // untagged word
                val e = onVerse[StudyRepository.normalizeStrong(s)] ?: continue
                val w = verse.substring(r)
                val k = key(w)
                // The word must be capitalized and share its first letter with the name, so a tag
                // that lands on another word is ignored.
                if (!w.first().isUpperCase() || !w.first().equals(e.name.first(), ignoreCase = true)) continue
                // the name's own form, or a word that is neither a demonym nor excluded
                if (k == key(e.name) || (!GENTILE.containsMatchIn(k) && k !in NEVER)) found[k] = e.id
            }
            tagged[verseId] = found
        }
        // the tagged words of the whole chapter, first tag wins
        val inTaggedChapter = HashMap<String, Long>()
        for (t in tagged.values) for ((k, id) in t) inTaggedChapter.getOrPut(k) { id }

        return sections.map { s ->
            val inNote = if (s.end >= s.start) study.nameCounts(s.start, s.end) else emptyMap()
            val noteWords = HashMap<String, Long>()
            for ((v, t) in tagged) if (v in s.start..s.end) for ((k, id) in t) noteWords.getOrPut(k) { id }
            val seen = HashSet<Long>()
            // seen is shared across paragraphs, so a name is marked only in the first paragraph of
            // the section where it appears. Blank paragraphs get no entry in the result.
            s.body.split("\n\n").filter { it.isNotBlank() }.map { para ->
                find(
                    para, idx, books, seen,
                    tagged = { k -> k in noteWords },
                    pick = { k, all -> pick(noteWords, inTaggedChapter, inNote, inChapter, inBook, k, all) },
                )
            }
        }
    }

    // Marks names in one paragraph, trying the longest run of capitalized words
    // first. Text from a sources line on, book titles and verse references are skipped.
    private fun find(
        text: String,
        idx: Map<String, Called>,
        books: List<BookInfo>,
        seen: MutableSet<Long>,
        tagged: (String) -> Boolean,
        pick: (String, List<Name>) -> Long?,
    ): List<CommentaryName> {
        val end = listOf(
            "(Sources:", "(Fuentes:",
            "\uff08\u8d44\u6599\u6765\u6e90\uff1a", "\uff08\u8cc7\u6599\u4f86\u6e90\uff1a",
        ).map { text.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: text.length
        val refs = RefLinks.find(text, books).map { it.start until it.end }
        val words = WORD.findAll(text.substring(0, end)).toList()
        val out = ArrayList<CommentaryName>()
        var i = 0
        while (i < words.size) {
            var hit: Pair<IntRange, List<Name>>? = null
            var used = 1
            // Runs longer than the longest indexed key cannot match, so they are not tried.
            // longest is set by index(), which marks() calls before find().
            for (k in minOf(longest, words.size - i) downTo 1) {
                val run = words.subList(i, i + k)
                // the words of a run are separated by single spaces
                if ((1 until k).any { j -> text.substring(run[j - 1].range.last + 1, run[j].range.first) != " " }) continue
                val range = IntRange(run.first().range.first, run.last().range.last)
                val word = key(text.substring(range))
                val names = idx[word]?.likely ?: emptyList()
                // A run with no candidates still counts when the section's KJV tags name it, and
                // pick then returns the tagged id.
                if (names.isEmpty() && !tagged(word)) continue
                hit = range to names
                used = k
                break
            }
            // The index moves past the whole matched run even when the checks below reject it, so
            // its words are not retried one by one. With no match it moves on one word.
            i += used
            val (range, names) = hit ?: continue
            val word = key(text.substring(range))
            if (word in NEVER) continue
            val before = text.substring(0, range.first).trimEnd()
            val startsSentence = before.isEmpty() || before.last() in ".!?:;\"\u201c(\u2014"
            // && binds tighter than ||, so a word right after a digit is always skipped, while a
            // MID_SENTENCE word is skipped only at a sentence start.
            if (startsSentence && word in MID_SENTENCE || before.isNotEmpty() && before.last().isDigit()) continue
            if (BOOK_BEFORE.any { before.endsWith(it, ignoreCase = true) }) continue
            if (text.startsWith("'s Gospel", range.last + 1) || text.startsWith("\u2019s Gospel", range.last + 1)) continue
            if (refs.any { it.first <= range.last && range.first <= it.last }) continue
            val id = pick(word, names) ?: continue
            if (seen.add(id)) out += CommentaryName(range, id)
        }
        return out
    }

    // Adds a name under a key, once per id, and tracks the longest key in words.
    private fun addName(m: MutableMap<String, Called>, k: String, n: Name, own: Boolean) {
        val c = m.getOrPut(k) { Called() }
        val bucket = if (own) c.own else c.other
        // All own names are added before any gloss names, so a name already under a key as its own
        // is not added again from a gloss.
        if ((c.own + c.other).none { it.id == n.id }) bucket += n
        longest = maxOf(longest, k.count { it == ' ' } + 1)
    }
    @Volatile private var longest = 1 // the most words in any indexed key

    // Which name a word means: the section's tags first, then the chapter's
    // tags if that name is among the candidates, then the candidate present in
    // the note, then in the chapter, then the most referenced one.
    private fun pick(
        tagged: Map<String, Long>,
        inTaggedChapter: Map<String, Long>,
        inNote: Map<Long, Int>,
        inChapter: Map<Long, Int>,
        inBook: Map<Long, Int>,
        word: String, all: List<Name>,
    ): Long? {
        // compareBy puts false before true, so maxWith prefers a candidate present in the note,
        // then one present in the chapter. Book counts weigh double: 50 refs with 4 in the book
        // scores 58, which is below 60 refs with none.
        return tagged[word]
            ?: inTaggedChapter[word]?.takeIf { h -> all.any { it.id == h } }
            ?: all.takeIf { it.isNotEmpty() }?.maxWith(
                compareBy<Name> { (inNote[it.id] ?: 0) > 0 }
                    .thenBy { (inChapter[it.id] ?: 0) > 0 }
                    .thenBy { it.refs + 2 * (inBook[it.id] ?: 0) }
            )?.id
    }
}
