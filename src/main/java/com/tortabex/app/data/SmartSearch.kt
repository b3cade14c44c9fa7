/*
 * Answers a typed question with ranked verse ids, drawing on a bundled search database and the
 * study repository. `search` reads the content words and decides whether the query is a set of
 * subjects, a proper name or a plain topic. It then gathers candidate verses from lemma
 * occurrences, Bible text, notes and topic groups, scores them, and derives key verses, kept
 * groups and later New Testament cross references. The database opens lazily on first query, and
 * `topicList` and the vote weights are loaded once from it. The companion holds the word lists,
 * `spellingKey` and the verse-range parser.
 */
package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.listFiles
import com.tortabex.app.ui.Lang
import com.tortabex.app.ui.tr
import kotlin.math.ln

/** Answers a typed question from the bundled search database and the study repository. */
class SmartSearch(private val context: AppContext, private val study: StudyRepository) {

    /**
     * Every query goes through this one handle, so the copy in `open` happens on first use rather
     * than at construction.
     */
    private val db: SqlDb by lazy { open() }

    /**
     * The file name carries DB_VERSION, so raising it makes the new file absent; older search_v
     * files in the same folder are then deleted and a fresh copy is made. An existing file is
     * never recopied.
     */
    private fun open(): SqlDb {
        val file = context.getDatabasePath("search_v$DB_VERSION.db")
        if (!file.exists()) {
            file.parent?.listFiles()?.forEach {
                if (it.name.startsWith("search_v") && it.name != file.name) it.delete()
            }
            PackedAssets.copy(context, "study/search.db", file)
        }
        return context.sql.open(file.toString(), true)
    }

    /**
     * Returns null only when the query has no content words; otherwise every field of the result
     * is filled, possibly with empty lists.
     */
    fun search(raw: String, bibles: List<BibleRepository>): SmartResult? {
        val words = contentWords(raw)
        if (words.isEmpty()) return null
        // A list topic among the subjects takes priority: a proper name is looked for only without
        // one, and the name's own word is removed from the theme words.
        val subjects = subjects(raw, words)
        val listTopic = subjects.firstNotNullOfOrNull { it.first }
        val name = if (listTopic == null) findName(words) else null
        val theme = if (name != null) words.filter { it != name.name.lowercase() } else words
        val topic = if (name != null) study.topic(name.name)
            else if (subjects.isNotEmpty()) subjects.firstNotNullOfOrNull { it.second } else findTopic(words)
        // With two or more subjects, each is labelled by its list name or its Nave's title for
        // display.
        val focus = if (subjects.size >= 2) subjects.map { it.first?.name ?: it.second!!.title } else emptyList()

        val lemmas = ArrayList<SmartLemma>()
        val allForms = ArrayList<String>()
        // Strong's entries the query's meaning names, plus those a topic list names
        val lexicon: List<SmartLemma> = (
            meaningLemmas(raw, words) + (listTopic?.strongs ?: emptyList()).map(::lemmaOf)
        ).distinctBy { it.strong }

        // Per theme word: verses where one of its lemmas occurs (mapped to the transliteration),
        // verses whose text contains a form, and verses of matching notes (mapped to a label).
        class Found(val lemma: Map<Int, String>, val text: Set<Int>, val notes: Map<Int, String>)

        val found = theme.associateWith { word ->
            val forms = searchForms(word)
            allForms += forms
            val fam = family(word)
            lemmas += fam
            val lemma = HashMap<Int, String>()
            /**
             * Family lemmas come most-used first and getOrPut keeps the first label, so a verse
             * shows the most frequent lemma's transliteration.
             */
            for (l in fam) for (id in lemmaVerses(l.strong)) lemma.getOrPut(id) { l.xlit }
            val text = HashSet<Int>()
            for (b in bibles) text += b.versesWithAny(forms)
            Found(lemma, text, noteVerses(forms))
        }

        // A topic list's meanings are used when present, otherwise the Nave's subheadings of the
        // chosen topic, otherwise none.
        val meanings = listTopic?.meanings ?: topic?.let { naveGroups(it.id) } ?: emptyList()

        val naveWeight = HashMap<Int, Double>()
        val naveLabel = HashMap<Int, String>()
        val naveSource = if (listTopic != null) tr("Meaning") else tr("Nave's")
        // List meanings start from base 4 and Nave's subheadings from 3, both scaled down for
        // large groups in `weigh`.
        weigh(naveWeight, naveLabel, meanings, if (listTopic != null) 4.0 else 3.0) { "$naveSource: ${it.label}" }
        // The first verse of each list meaning gets 3 more on top of its group weight, e.g. 4 + 3
        // = 7 for a small meaning.
        listTopic?.meanings?.forEach { g -> g.ids.firstOrNull()?.let { naveWeight[it] = (naveWeight[it] ?: 0.0) + 3.0 } }
        // One set of verse ids per subject, used to reward verses shared by several subjects.
        val subjectVerses = subjects.map { (list, detail) ->
            (list?.meanings ?: detail?.let { naveGroups(it.id) } ?: emptyList())
                .flatMapTo(HashSet()) { it.ids }
        }
        // The remaining subjects weigh in at base 2; the first is skipped when it is the list
        // topic, which was already weighed above. Since `weigh` keeps the highest weight, a
        // smaller base never lowers an existing one.
        if (subjects.size >= 2) {
            subjects.forEachIndexed { i, (list, detail) ->
                if (i == 0 && listTopic != null) return@forEachIndexed
                (list?.meanings ?: (detail ?: return@forEachIndexed).let { naveGroups(it.id) })
                    .let { weigh(naveWeight, naveLabel, it, 2.0) { g -> "${list?.name ?: detail!!.title}: ${g.label}" } }
            }
        }

        // Candidates are every verse any theme word reached, plus all topic-weighted verses unless
        // a name is being searched.
        val candidates = HashSet<Int>()
        found.values.forEach { f ->
            candidates += f.lemma.keys; candidates += f.text; candidates += f.notes.keys
        }
        if (name == null) candidates += naveWeight.keys

        // How many theme words a verse must hit: all of them up to three words, else all but one
        // (4 words need 3).
        val need = if (found.size <= 3) found.size else found.size - 1
        val scored = ArrayList<SmartVerse>()
        candidates.forEach candidate@{ id ->
            var score = naveWeight[id] ?: 0.0
            var hits = 0; var inTheWords = false
            val parts = LinkedHashSet<String>()
            naveLabel[id]?.let(parts::add)
            found.values.forEach { f ->
                var s = 0.0
                f.lemma[id]?.let { s += 2; parts += it; inTheWords = true }
                if (id in f.text) { s += 1; inTheWords = true }
                f.notes[id]?.let { s += 1; parts += it }
                if (s > 0) hits++
                score += s
            }
            // A verse counts as joining subjects when at least two subjects' groups contain it.
            if (subjects.size >= 2 && subjectVerses.count { id in it } >= 2) score += 4.0
            // Too few word hits drop a verse unless it carries a topic weight.
            if (found.isNotEmpty() && hits < need && naveWeight[id] == null) return@candidate
            // A query that is only a name scores no verses at all.
            if (name != null && found.isEmpty()) return@candidate
            // Votes add on a log scale, so 20 votes add ln 21, about 3.0.
            score += ln(1.0 + votes(id))
            if (!inTheWords) score -= 2.0
            scored += SmartVerse(id, score, parts.toList())
        }
        // Descending score order is what every key selection below takes its first entries from.
        scored.sortByDescending { it.score }

        // True when some theme word reached the verse through a lemma or the text, not only
        // through notes or topics.
        val inText: (SmartVerse) -> Boolean = { v -> found.values.any { v.id in it.lemma || v.id in it.text } }
        // A name search yields no key verses.
        val key = when {
            name != null -> emptyList()
            // Several subjects: verses in at least two subjects' groups, then verses of commentary
            // notes joining the theme words, then textual hits.
            subjects.size >= 2 -> {
                // Verses shared by two subjects come first, keeping their score order.
                val weighed = scored.filter { v -> subjectVerses.count { v.id in it } >= 2 }
                // Commentary-note verses joining all theme words come next, then plain textual
                // hits; distinctBy keeps each verse at its first place.
                val notedIds = joinedNotes(theme)
                val noted = scored.filter { it.id in notedIds && it !in weighed }
                (weighed + noted + scored.filter(inText)).distinctBy { it.id }.take(15)
            }
            // A topic list's own verses first, in list order.
            listTopic != null ->
                (scored.associateBy { it.id }.let { a -> listTopic.listed.mapNotNull { a[it] } }
                    + scored.filter(inText)).distinctBy { it.id }.take(LIST_KEY_COUNT)
            // At most two verses per chapter.
            else -> {
                // Counts by id / 1000, which drops the verse part; the third and later verses
                // sharing that value are skipped.
                val perChapter = HashMap<Int, Int>()
                scored.filter(inText).filter { v ->
                    val n = (perChapter[v.id / 1000] ?: 0) + 1
                    perChapter[v.id / 1000] = n
                    n <= 2
                }.take(KEY_COUNT)
            }
        }
        // For a name, keep the groups hit by the results or labelled with a theme word.
        val groups = if (name == null || theme.isEmpty()) meanings else {
            val hit = scored.map { it.id }.toHashSet()
            meanings.filter { g ->
                g.ids.any { it in hit } || theme.any { w -> forms(w).any { g.label.lowercase().contains(it) } }
            }.ifEmpty { meanings }
        }

        // Cross references are read only from the KJV when it is among the given bibles; without
        // it `later` stays empty.
        val kjv = bibles.firstOrNull { it.code == BibleRepository.KJV.code }
        // The identity check detects the fallback above: when all groups were kept, no later
        // verses are built.
        val later = if (name == null || theme.isEmpty() || groups === meanings) emptyList() else {
            // Old Testament ids of the kept groups, at most 60, each giving its six most-voted
            // cross references; only New Testament targets are kept, deduplicated, sorted and
            // capped at MAX_LATER.
            groups.flatMap { it.ids }.filter { it < NT_START }.let { steps ->
                // Old Testament verses of the kept groups, preferably those among the results.
                val hit = scored.map { it.id }.toHashSet()
                // Old Testament ids that are also scored results are preferred; all of them are
                // used when none are.
                steps.filter { it in hit }.ifEmpty { steps }
            }.take(60).flatMap { id ->
                (kjv?.crossRefs(id) ?: emptyList()).sortedByDescending { it.votes }.take(6).map { it.toStart }
            }.filter { it >= NT_START }.distinct().sorted().take(MAX_LATER)
        }

        // Lexicon lemmas come first, so distinctBy keeps them over the same Strong's number found
        // through word families, which follow by use count.
        return SmartResult(
            words = words,
            forms = allForms.distinct(),
            lemmas = (lexicon + lemmas.distinctBy { it.strong }
                .sortedByDescending { it.uses }).distinctBy { it.strong },
            topic = topic, name = name, key = key, groups = groups, verses = scored,
            pages = readyMadePages(words), listTopic = listTopic, joined = focus, later = later)
    }

    // ------- subjects --------------------------------------------------------------------------------

    /**
     * The subjects a query names: topic-list phrases first, then Nave's topics for the remaining
     * words; empty when the query is not made of subjects.
     */
    fun subjects(raw: String, words: List<String>): List<Pair<ListTopic?, StudyEntry?>> {
        // The query reduced to letter words and padded with spaces, so a phrase matches only at
        // word boundaries, e.g. " love your enemies ".
        val own = " " + Regex("[a-z']+").findAll(raw.lowercase().replace('\u2019', '\''))
            .joinToString(" ") { it.value } + " "
        // Longest phrases first, so a longer phrase claims its words before a shorter one that
        // shares them.
        val hits = topicList.flatMap { t ->
            t.phrases.filter { own.contains(" $it ") }.map { t to it }
        }.sortedByDescending { it.second.length }
        val covered = HashSet<String>(); val subject = ArrayList<Pair<ListTopic?, StudyEntry?>>()
        var joined = false
        hits.forEach { (t, phrase) ->
            val w = contentWords(phrase)
            // Each list topic is taken once, and a phrase is skipped when any of its content words
            // is already covered.
            if (subject.none { it.first == t } && w.none { it in covered } && w.isNotEmpty()) {
                subject += t to null; covered += w
                // A multi-word phrase marks the query as joined, which relaxes both checks below.
                if (' ' in phrase) joined = true
            }
        }
        // Without a topic-list phrase the query is not read as subjects.
        if (subject.isEmpty()) return emptyList()
        // Every other word must be a joiner or a topic of its own; a name ends this reading unless a
        // multi-word phrase matched.
        for (w in words) {
            // Joiners may stand between subjects without a topic of their own.
            if (w in covered || w in JOINERS) continue
            // A single word that is a qualifying name cancels the subject reading unless a
            // multi-word phrase matched.
            if (!joined && findName(listOf(w)) != null) return emptyList()
            // A word with no topic under itself or its forms stays uncovered and is skipped.
            val detail = study.topic(w) ?: forms(w).firstNotNullOfOrNull { study.topic(it) } ?: continue
            subject += null to detail; covered += w
        }
        val whole = words.all { it in covered || it in JOINERS }
        // Without a multi-word phrase, every word must be covered or a joiner; e.g. one unmatched
        // word returns empty.
        if (!joined && !whole) return emptyList()
        return subject
    }

    /** Verses of commentary notes matching every theme word in any of its forms. */
    private fun joinedNotes(theme: List<String>): Set<Int> {
        // Fewer than two theme words cannot join anything, so no notes are queried.
        if (theme.size < 2) return emptySet()
        // Each word becomes an OR of its all-letter forms, and the space between words makes every
        // word required in the full-text match.
        val match = theme.joinToString(" ") { w ->
            searchForms(w).filter { f -> f.all { it.isLetter() } }.joinToString(" OR ")
        }
        return db.rawQuery("SELECT n.ranges FROM notes_fts f JOIN notes n ON n.id = f.docid " +
                "WHERE notes_fts MATCH ? AND n.kind = 'commentary' LIMIT 200", arrayOf(match)).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0)!!.let(::verses) else null }.flatten().toSet()
        }
    }

    /**
     * Built on first access from two queries; meanings are ordered by topic then ord, and each
     * list carries its Strong's numbers and a listing order.
     */
    val topicList: List<ListTopic> by lazy {
        val meanings = db.rawQuery(
            "SELECT topic, label, refs FROM topic_meaning ORDER BY topic, ord", null).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getInt(0), c.getString(1)!!, c.getString(2)!!) else null }
                .toList()
        }
        // Meaning refs become verse ids; topics without meanings get an empty list below.
        val groups = meanings.groupBy({ it.first }, { SmartGroup(it.second, verses(it.third)) })
        // The first verse of each range, per meaning; the listed order takes them by position
        // across all of a topic's meanings.
        val headlines = meanings.groupBy({ it.first }, { m ->
            m.third.split(',').mapNotNull { it.substringBefore('-').toIntOrNull() } })
        db.rawQuery("SELECT id, name, phrases, strongs FROM topic_list ORDER BY id", null).use { c ->
            generateSequence {
                if (c.moveToNext()) ListTopic(
                    id = c.getInt(0), name = c.getString(1)!!,
                    phrases = c.getString(2)!!.split('|'), strongs = c.getString(3)!!.split(' ').filter { it.isNotBlank() },
                    meanings = groups[c.getInt(0)] ?: emptyList()
                ).also { t ->
                    val sermons = headlines[t.id] ?: emptyList()
                    // The listing takes the first headline of every meaning, then every second,
                    // and so on. Meanings [1,5] and [2] give [1,2,5]; duplicates keep their first
                    // place.
                    val width = sermons.maxOfOrNull { it.size } ?: 0
                    t.listed = (0 until width).flatMap { depth -> sermons.mapNotNull { it.getOrNull(depth) } }.distinct()
                } else null
            }.toList()
        }
    }

    /**
     * Falls back to the Strong's number when the lexicon has no transliteration or a blank one;
     * uses is 0.
     */
    private fun lemmaOf(strong: String): SmartLemma {
        val x = study.lexicon(strong)?.xlit
        return SmartLemma(strong, x?.takeIf { it.isNotBlank() } ?: strong, 0)
    }

    /** Strong's entries whose English meaning is the query phrase or its content words. */
    fun meaningLemmas(raw: String, words: List<String>): List<SmartLemma> {
        // Two lookups: the whole query's letter run and the content words joined. "the love of
        // god" tries that phrase and "love god", or once if they match.
        val plain = raw.lowercase()
        val phrases = listOf(
            Regex("[a-z' -]+").findAll(plain).joinToString(" ") { it.value }.trim(),
            words.joinToString(" "),
        ).distinct()
        // Keeps first-found order and drops repeats across the two phrases.
        val strongs = LinkedHashSet<String>()
        for (phrase in phrases) db.rawQuery("SELECT strong FROM meaning WHERE word = ?", arrayOf(phrase)).use { c ->
            while (c.moveToNext()) strongs += c.getString(0)!!
        }
        return strongs.map(::lemmaOf)
    }

    /** The Strong's number a typed original-language spelling most likely stands for, or null. */
    fun original(raw: String): String? {
        // The key folds accents and drops marks; an empty key or one with a space is not a single
        // spelling.
        val k = spellingKey(raw.trim())
        if (k.isEmpty() || k.contains(' ')) return null
        // A plain Latin-letter word that is common in the text is English, not a transliteration.
        if (k.all { it in 'a'..'z' } &&
            db.rawQuery("SELECT MAX(uses) FROM family WHERE form = ?", arrayOf(k)).use { it.moveToFirst() && it.getInt(0) >= 10 })
            // Rejected when some family row for the word has 10 or more uses.
            return null
        // Several numbers may share a key; the most used wins.
        return db.rawQuery("SELECT strong FROM spelling WHERE key = ? ORDER BY uses DESC LIMIT 1",
            arrayOf(k)).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /** A short gloss: the first English meaning on record, else the head of the lexicon definition. */
    fun gloss(strong: String): String {
        // The meaning table is English; other languages read the lexicon.
        if (Lang.code == "en") {
            // Returns the first stored meaning when there is one; otherwise falls through to the
            // lexicon.
            db.rawQuery("SELECT word FROM meaning WHERE strong = ? LIMIT 1", arrayOf(strong)).use { c ->
                if (c.moveToFirst()) return c.getString(0)!!
            }
        }
        // Parentheses and one leading qualifier are removed, then the text is cut at the first ';'
        // or ','. "(x) properly, a thing; more" gives "a thing", at most 30 characters, else the
        // Strong's number.
        val def = study.lexicon(strong)?.def.orEmpty()
            .replace(Regex("\\([^)]*\\)"), "")
            .replace(Regex("^\\s*(properly|literally|figuratively|i\\.e\\.|a primitive root)[,;:]?\\s*"), "")
        return def.substringBefore(';').substringBefore(',').trim().take(30).ifBlank { strong }
    }

    fun related(strong: String): List<String> =
        db.rawQuery("SELECT other FROM related WHERE strong = ?", arrayOf(strong)).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0)!! else null }.toList()
        }

    // ------- reading the query ----------------------------------------------------------------------

    /** The words that say what is wanted, in the order they were asked. */
    fun contentWords(raw: String): List<String> {
        // The curly apostrophe is normalized so possessives and contractions match the letter
        // pattern.
        val letters = raw.lowercase().replace('\u2019', '\'')
        // Strip a question's lead-in so "what does the Bible say about faith" searches for faith.
        val plain = letters.replace(QUESTION, "")
        return Regex("[a-z']+").findAll(plain)
            // Drop a possessive 's and stray apostrophes.
            .map { it.value.removeSuffix("'s").trim('\'') }
            .filter { it.length > 1 && it !in STOP }.distinct().toList()
    }

    /** The word's forms, then the forms of its synonyms. */
    fun searchForms(word: String): List<String> {
        // Synonyms come from the database only for the word as typed, not for its forms.
        val syn = db.rawQuery("SELECT alt FROM synonym WHERE word = ?", arrayOf(word)).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0)!! else null }.toList()
        }
        return (forms(word) + syn.flatMap(::forms)).distinct()
    }

    // ------- word forms and lemmas -------------------------------------------------------------------

    fun forms(word: String): List<String> {
        // A word without a word-group row stands as its own only form.
        return db.rawQuery("SELECT alt FROM wordgroup WHERE form = ?", arrayOf(word)).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0)!! else null }.toList()
        }.ifEmpty { listOf(word) }
    }

    /**
     * At most MAX_LEMMAS lemmas with at least MIN_USES uses each, most used first.
     */
    fun family(word: String): List<SmartLemma> =
        db.rawQuery("SELECT strong, uses FROM family WHERE form = ? AND uses >= $MIN_USES ORDER BY uses DESC LIMIT $MAX_LEMMAS",
            arrayOf(word)).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0)!! to c.getInt(1) else null }.toList()
        }.map { (strong, uses) ->
            SmartLemma(strong, study.lexicon(strong)?.xlit?.takeIf { it.isNotBlank() } ?: strong, uses)
        }

    fun lemmaVerses(strong: String): List<Int> =
        db.rawQuery("SELECT ids FROM lemma WHERE strong = ?", arrayOf(strong)).use {
            // Stored as one comma list per Strong's number; non-numeric pieces are dropped and a
            // missing row gives nothing.
            if (it.moveToFirst()) it.getString(0)!!.split(',').mapNotNull(String::toIntOrNull) else emptyList()
        }

    /** Nave's subheadings of a topic, each with its verses. */
    fun naveGroups(topic: Long): List<SmartGroup> =
        db.rawQuery("SELECT label, refs FROM nave_sub WHERE topic = ? ORDER BY ord",
            arrayOf(topic.toString())).use { c ->
            buildList {
                // Subheadings with no parsable verses are left out; a blank label becomes the
                // translated "Passages".
                while (c.moveToNext()) {
                    val ids = verses(c.getString(1)!!)
                    if (ids.isNotEmpty()) add(SmartGroup(c.getString(0)!!.ifBlank { tr("Passages") }, ids))
                }
            }
        }

    /**
     * Verses absent from the weight table count as 0 votes.
     */
    private fun votes(id: Int): Int = weights[id] ?: 0
    /**
     * The whole weight table is read once into a map presized for many entries.
     */
    private val weights: Map<Int, Int> by lazy {
        db.rawQuery("SELECT id, votes FROM weight", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) to c.getInt(1) else null }.toMap(HashMap<Int, Int>(32768))
        }
    }

    // ------- names, topics, pages, notes -------------------------------------------------------------

    /** A well-attested proper name among the words that also has its own topic entry. */
    private fun findName(words: List<String>): NameEntry? {
        // The first word in query order that qualifies wins; common theological words are never
        // names.
        for (w in words) {
            if (w in NOT_NAMES) continue
            // Among up to 10 name matches, only exact case-insensitive spellings count, and the
            // one with most references is taken.
            val hit = study.nameSearch(w, 10).filter { it.name.equals(w, true) }.maxByOrNull { it.refCount } ?: continue
            // It needs at least MIN_NAME_REFS references and its own topic entry.
            if (hit.refCount >= MIN_NAME_REFS && study.topic(hit.name) != null) return hit
        }
        return null
    }

    /**
     * The whole phrase is tried first, then each word and its forms in query order.
     */
    private fun findTopic(words: List<String>): StudyEntry? = study.topic(words.joinToString(" "))
        ?: words.firstNotNullOfOrNull { w -> study.topic(w) ?: forms(w).firstNotNullOfOrNull { study.topic(it) } }

    /**
     * Page keys come in PAGES order when any query word is among their trigger words.
     */
    private fun readyMadePages(words: List<String>): List<String> =
        PAGES.filter { (_, names) -> words.any { it in names } }.map { it.first }

    /**
     * Reflection and glance notes are excluded; the first label found for a verse is kept.
     */
    private fun noteVerses(forms: List<String>): Map<Int, String> {
        val found = HashMap<Int, String>()
        notes(forms, "kind <> 'reflection' AND kind <> 'glance'").forEach { (kind, ranges, title) ->
            val label = when (kind) {
                "commentary" -> tr("Commentary note")
                "christ" -> tr("Points to Christ: {0}", title)
                else -> title
            }
            verses(ranges).forEach { found.getOrPut(it) { label } }
        }
        return found
    }

    /**
     * Callers pass only fixed text for scope, which is inserted into the SQL as written.
     */
    private fun notes(forms: List<String>, scope: String): List<Triple<String, String, String>> {
        // Only all-letter forms go into the full-text query.
        val match = forms.filter { it.all(Char::isLetter) }.joinToString(" OR ")
        // When no form is all letters, the query is skipped.
        if (match.isEmpty()) return emptyList()
        return db.rawQuery("SELECT n.kind, n.ranges, n.title FROM notes_fts f JOIN notes n ON n.id = f.docid " +
            "WHERE notes_fts MATCH ? AND $scope", arrayOf(match)).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!) else null }.toList()
        }
    }

    /**
     * Each verse keeps its highest weight, and its label follows that weight.
     */
    private fun weigh(into: HashMap<Int, Double>, label: HashMap<Int, String>,
                      groups: List<SmartGroup>, base: Double, tag: (SmartGroup) -> String) {
        for (g in groups) {
            // Small groups weigh more: twelve verses or fewer get the full base.
            val weight = base * (12.0 / maxOf(g.ids.size, 1)).coerceIn(0.3, 1.0)
            for (id in g.ids) if (weight > (into[id] ?: 0.0)) { into[id] = weight; label[id] = tag(g) }
        }
    }

    companion object {
        /**
         * Part of the database file name; changing it replaces the copied file on next open.
         */
        const val DB_VERSION = 3
        const val KEY_COUNT = 15

        private const val MIN_USES = 5
        private const val MAX_LEMMAS = 10
        private const val MIN_NAME_REFS = 20

        private const val MAX_LATER = 40
        private const val LIST_KEY_COUNT = 20

        /**
         * Words that may sit between subjects without a topic of their own.
         */
        private val JOINERS = setOf("and", "or", "versus", "vs", "with", "without", "through", "by", "jesus", "christ", "god")

        /** Accented Latin and Greek letters folded to their plain base letter. */
        private val FOLD = buildMap<Char, Char> {
            fun put(plain: Char, accented: String) = accented.forEach { this@buildMap.put(it, plain) }
            put('a', "\u00e0\u00e1\u00e2\u00e3\u00e4\u0101\u0103\u0105\u01ce")
            put('e', "\u00e8\u00e9\u00ea\u00eb\u0113\u0115\u0117\u0119\u011b\u1d49")
            put('i', "\u00ec\u00ed\u00ee\u00ef\u012b\u012d\u012f\u01d0")
            put('o', "\u00f2\u00f3\u00f4\u00f5\u00f6\u014d\u014f\u0151\u01d2")
            put('u', "\u00f9\u00fa\u00fb\u00fc\u016b\u016d\u016f\u0171\u01d4")
            put('c', "\u00e7")
            put('s', "\u1e63\u015b\u0161"); put('t', "\u1e6d"); put('h', "\u1e25"); put('z', "\u1e93"); put('y', "\u00fd\u00ff")
            // Greek vowels with breathings, accents and iota subscript
            put('\u03b1', "\u03ac\u1f00\u1f01\u1f02\u1f03\u1f04\u1f05\u1f06\u1f07\u1f70\u03ac\u1f80\u1f81\u1f82\u1f83\u1f84\u1f85\u1f86\u1f87\u1fb0\u1fb1\u1fb2\u1fb3\u1fb4\u1fb6\u1fb7")
            put('\u03b5', "\u03ad\u1f10\u1f11\u1f12\u1f13\u1f14\u1f15\u1f72\u03ad")
            put('\u03b7', "\u03ae\u1f20\u1f21\u1f22\u1f23\u1f24\u1f25\u1f26\u1f27\u1f74\u03ae\u1f90\u1f91\u1f92\u1f93\u1f94\u1f95\u1f96\u1f97\u1fc2\u1fc3\u1fc4\u1fc6\u1fc7")
            put('\u03b9', "\u03af\u03ca\u0390\u1f30\u1f31\u1f32\u1f33\u1f34\u1f35\u1f36\u1f37\u1f76\u03af\u1fd0\u1fd1\u1fd2\u0390\u1fd6\u1fd7")
            put('\u03bf', "\u03cc\u1f40\u1f41\u1f42\u1f43\u1f44\u1f45\u1f78\u03cc")
            put('\u03c5', "\u03cd\u03cb\u03b0\u1f50\u1f51\u1f52\u1f53\u1f54\u1f55\u1f56\u1f57\u1f7a\u03cd\u1fe0\u1fe1\u1fe2\u03b0\u1fe6\u1fe7")
            put('\u03c9', "\u03ce\u1f60\u1f61\u1f62\u1f63\u1f64\u1f65\u1f66\u1f67\u1f7c\u03ce\u1fa0\u1fa1\u1fa2\u1fa3\u1fa4\u1fa5\u1fa6\u1fa7\u1ff2\u1ff3\u1ff4\u1ff6\u1ff7")
            put('\u03c1', "\u1fe4\u1fe5"); put('\u03c3', "\u03c2")
        }

        /**
         * Lowercases, folds accents, drops combining marks, Hebrew points and the listed
         * apostrophe, backtick and hyphen marks, then trims; inner spaces stay.
         */
        fun spellingKey(s: String): String {
            val out = StringBuilder()
            for (c in s.lowercase()) {
                val f = FOLD[c] ?: c
                // Drop combining marks and Hebrew points.
                if (f in '\u0300'..'\u036F' || f in '\u0591'..'\u05C7') continue
                if (f !in "\u02bc\u02bb'\u2019`\u02ca\u02cb-") out.append(f)
            }
            return out.toString().trim()
        }

        /** A question's lead-in, removed before picking content words. */
        private val QUESTION = Regex("^\\s*(what|who|where|when|how|why)\\b.*?\\b(say|says|said|teach|teaches|tell|tells|is|are|was|were|did|does)\\b(\\s+(about|of))?\\s*")

        private val STOP = setOf("a", "an", "the", "of", "in", "on", "at", "to", "for", "and", "or", "but", "is", "are", "was", "were", "be", "what", "does", "do", "did", "say", "says", "about", "bible", "scripture", "scriptures", "tell", "teach", "teaches", "me", "us", "we", "you", "how", "why", "who", "when", "where", "which", "with", "by", "from", "his", "her", "their", "its", "it", "as", "that", "this", "these", "those", "verses", "verse", "passages")

        /**
         * Never taken as names, even when name entries exist for them.
         */
        private val NOT_NAMES = setOf("god", "lord", "faith", "grace", "hope", "joy", "love", "peace", "spirit", "word", "christ")

        /**
         * Page keys with the query words that call them up.
         */
        private val PAGES: List<Pair<String, Set<String>>> = listOf(
            "paul" to setOf("paul", "journeys", "journey", "missionary"),
            "exodus" to setOf("exodus", "wilderness", "moses"),
            "christ" to setOf("jesus", "christ"),
            "kings" to setOf("kings", "king", "judah", "israel", "divided"),
            "tribes" to setOf("tribes", "tribe", "jacob"),
            "temples" to setOf("temple", "temples", "solomon", "herod"),
            "tabernacle" to setOf("tabernacle"),
            "feasts" to setOf("feast", "feasts", "festival", "festivals", "passover", "pentecost"),
            "adam" to setOf("genealogy", "genealogies", "adam", "descent"),
        )

        /** Verse ids from here on are New Testament. */
        private const val NT_START = 40_000_000

        /** Comma-separated verse ids and id ranges to verse ids; an inverted or overlong range keeps only its start. */
        fun verses(ranges: String): List<Int> {
            // Parses ranges into verse ids, skipping any piece without a number before '-'.
            val out = ArrayList<Int>()
            for (r in ranges.split(',')) {
                val parts = r.split('-')
                val from = parts.getOrNull(0)?.toIntOrNull() ?: continue
                val to = parts.getOrNull(1)?.toIntOrNull() ?: from
                // "5-3" gives [5]; spans over 2000 also keep only the start.
                if (to < from || to - from > 2000) { out.add(from); continue }
                // Every id in the span is tried, so 1001175-1002002 keeps 1001175, 1001176,
                // 1002001 and 1002002 only.
                for (id in from..to) {
                    val verse = id % 1000
                    // Skip ids whose verse part is outside 1..176.
                    if (verse in 1..176) out.add(id)
                }
            }
            return out
        }
    }
}
