/*
 * Turns free-text scripture references into a Ref made of a book id, a chapter and an optional
 * verse. parse splits the input with one anchored regex, passes the book part to bookId, then
 * checks the chapter against the matching BookInfo. bookId normalizes the name and tries these
 * sources in order: the fixed alias table, then names added through learn, then the supplied book
 * list by exact name, then by unique prefix. The alias table is built once. The learnt map is
 * shared state that each learn call replaces as a whole, so it affects only lookups made after
 * that call.
 */
package com.tortabex.app.data

import com.tortabex.app.model.BookInfo

/**
 * Parser for reference strings like "Rom 9:18", "Romans 9:18",
 * "Salmo 23:1", "罗马书 3:7". Book matching is tolerant (abbreviation,
 * name prefix), across Spanish, English and Chinese book names.
 */
object RefParser {

    // book names in canonical order, registered as additional lookup keys
    @Volatile private var learnt: Map<String, Int> = emptyMap()

    /**
     * Takes effect only for a list of exactly 66 names in canonical order, where list index plus
     * one is the book id. A list of any other size is ignored silently.
     */
    fun learn(names: List<String>) {
        if (names.size != 66) return
        // Keys are normalized like in bookId (numerals, whitespace, dots). Later calls add to or replace
        // earlier keys, and names already in extra are dropped because extra is checked first.
        learnt = learnt + names.mapIndexed { i, n ->
            n.lowercase().replace("iii ", "3").replace("ii ", "2").replace("i ", "1").replace(Regex("[\\s.]"), "") to i + 1
        }.filter { it.first !in extra }
    }

    /**
     * Keys are already in bookId's normalized form: lowercase, no spaces or dots, numerals as
     * digits. Lookup is by whole key, so "co" gives 51 while "1co" gives 46. Entries made with add
     * overwrite any earlier value. The position lists use putIfAbsent, so a key added earlier
     * keeps its id.
     */
    private val extra: Map<String, Int> = buildMap {
        fun add(id: Int, vararg keys: String) = keys.forEach { put(it, id) }
        add(1, "gen", "ge", "gn"); add(2, "ex", "exo", "exod"); add(3, "lev", "lv")
        add(4, "num", "nm", "nu"); add(5, "deut", "dt", "de"); add(6, "josh", "jos")
        add(7, "judg", "jdg", "jg"); add(8, "ru", "rth"); add(9, "1sam", "1sa", "1sm")
        add(10, "2sam", "2sa", "2sm"); add(11, "1kgs", "1ki", "1kg", "1kings")
        add(12, "2kgs", "2ki", "2kg", "2kings"); add(13, "1chr", "1ch", "1chron")
        add(14, "2chr", "2ch", "2chron"); add(15, "ezr"); add(16, "neh", "ne"); add(17, "est", "esth"); add(18, "jb")
        add(19, "ps", "psa", "psalm", "pss", "psm"); add(20, "pr", "prov", "prv", "pro")
        add(21, "ecc", "eccl", "ec", "qoh"); add(22, "song", "sos", "sng", "ss", "songofsongs", "canticles")
        add(23, "isa", "is"); add(24, "jer", "je"); add(25, "lam", "la")
        add(26, "ezek", "eze", "ezk"); add(27, "dan", "dn", "da"); add(28, "hos", "ho")
        add(29, "jl", "joel"); add(30, "am", "amo"); add(31, "ob", "obad", "oba")
        add(32, "jon", "jnh"); add(33, "mic", "mc"); add(34, "nah", "na")
        add(35, "hab", "hb"); add(36, "zeph", "zep", "zp"); add(37, "hag", "hg")
        add(38, "zech", "zec", "zc"); add(39, "mal", "ml"); add(40, "mt", "matt", "mat")
        add(41, "mk", "mrk", "mar", "mr"); add(42, "lk", "luk", "lu"); add(43, "jn", "jhn", "joh")
        add(44, "ac", "act"); add(45, "rom", "rm", "ro"); add(46, "1cor", "1co")
        add(47, "2cor", "2co"); add(48, "gal", "ga"); add(49, "eph", "ephes")
        add(50, "phil", "php", "pp"); add(51, "col", "co"); add(52, "1thess", "1th", "1thes")
        add(53, "2thess", "2th", "2thes"); add(54, "1tim", "1ti", "1tm"); add(55, "2tim", "2ti", "2tm")
        add(56, "tit", "ti"); add(57, "phlm", "phm", "philem", "phile"); add(58, "heb", "he")
        add(59, "jas", "jam", "jm"); add(60, "1pet", "1pe", "1pt", "1p"); add(61, "2pet", "2pe", "2pt", "2p")
        add(62, "1jn", "1jo", "1jhn"); add(63, "2jn", "2jo", "2jhn"); add(64, "3jn", "3jo", "3jhn")
        add(65, "jud", "jude", "jd"); add(66, "rev", "re", "rv", "revelation", "revelations", "apocalypse")

        // Spanish — full names, as written and without accents, plus common
        // abbreviations, mapped to canonical ids by position.
        val es = listOf(
            "génesis", "éxodo", "levítico", "números", "deuteronomio", "josué", "jueces", "rut",
            "1samuel", "2samuel", "1reyes", "2reyes", "1crónicas", "2crónicas", "esdras", "nehemías",
            "ester", "job", "salmos", "proverbios", "eclesiastés", "cantares", "isaías", "jeremías",
            "lamentaciones", "ezequiel", "daniel", "oseas", "joel", "amós", "abdías", "jonás",
            "miqueas", "nahum", "habacuc", "sofonías", "hageo", "zacarías", "malaquías",
            "mateo", "marcos", "lucas", "juan", "hechos", "romanos", "1corintios", "2corintios",
            "gálatas", "efesios", "filipenses", "colosenses", "1tesalonicenses", "2tesalonicenses",
            "1timoteo", "2timoteo", "tito", "filemón", "hebreos", "santiago", "1pedro", "2pedro",
            "1juan", "2juan", "3juan", "judas", "apocalipsis"
        )
        // Each Spanish name is stored both as written and with vowel accents removed, so "génesis"
        // and "genesis" both give 1. "job" has no English alias and gets 18 here.
        es.forEachIndexed { i, full ->
            val norm = full.replace('á','a').replace('é','e').replace('í','i').replace('ó','o').replace('ú','u')
            putIfAbsent(full, i + 1)
            putIfAbsent(norm, i + 1)
        }
        // These calls run after the Spanish loop and overwrite. Re-adding "mateo" keeps the id 40
        // it already had.
        add(19, "salmo", "sal"); add(22, "cantar", "cantardeloscantares")
        add(40, "sanmateo", "mateo"); add(42, "sanlucas"); add(44, "hch"); add(66, "ap", "apoc")

        // Chinese (Simplified + Traditional full names and short codes), by position 1-66.
        val zhFull = listOf(
            "创世记", "出埃及记", "利未记", "民数记", "申命记", "约书亚记", "士师记", "路得记",
            "撒母耳记上", "撒母耳记下", "列王纪上", "列王纪下", "历代志上", "历代志下", "以斯拉记",
            "尼希米记", "以斯帖记", "约伯记", "诗篇", "箴言", "传道书", "雅歌", "以赛亚书",
            "耶利米书", "耶利米哀歌", "以西结书", "但以理书", "何西阿书", "约珥书", "阿摩司书",
            "俄巴底亚书", "约拿书", "弥迦书", "那鸿书", "哈巴谷书", "西番雅书", "哈该书",
            "撒迦利亚书", "玛拉基书", "马太福音", "马可福音", "路加福音", "约翰福音", "使徒行传",
            "罗马书", "哥林多前书", "哥林多后书", "加拉太书", "以弗所书", "腓立比书", "歌罗西书",
            "帖撒罗尼迦前书", "帖撒罗尼迦后书", "提摩太前书", "提摩太后书", "提多书", "腓利门书",
            "希伯来书", "雅各书", "彼得前书", "彼得后书", "约翰一书", "约翰二书", "约翰三书",
            "犹大书", "启示录"
        )
        // This list is aligned by position with zhFull. Because of putIfAbsent, only names whose
        // characters differ add new keys.
        val zhFullT = listOf(
            "創世記", "出埃及記", "利未記", "民數記", "申命記", "約書亞記", "士師記", "路得記",
            "撒母耳記上", "撒母耳記下", "列王紀上", "列王紀下", "歷代志上", "歷代志下", "以斯拉記",
            "尼希米記", "以斯帖記", "約伯記", "詩篇", "箴言", "傳道書", "雅歌", "以賽亞書",
            "耶利米書", "耶利米哀歌", "以西結書", "但以理書", "何西阿書", "約珥書", "阿摩司書",
            "俄巴底亞書", "約拿書", "彌迦書", "那鴻書", "哈巴谷書", "西番雅書", "哈該書",
            "撒迦利亞書", "瑪拉基書", "馬太福音", "馬可福音", "路加福音", "約翰福音", "使徒行傳",
            "羅馬書", "哥林多前書", "哥林多後書", "加拉太書", "以弗所書", "腓立比書", "歌羅西書",
            "帖撒羅尼迦前書", "帖撒羅尼迦後書", "提摩太前書", "提摩太後書", "提多書", "腓利門書",
            "希伯來書", "雅各書", "彼得前書", "彼得後書", "約翰一書", "約翰二書", "約翰三書",
            "猶大書", "啟示錄"
        )
        // Short codes are whole keys. For example "歌" gives 22 and "雅" gives 59, while "雅歌"
        // resolves through the full-name list.
        val zhCode = listOf(
            "创", "出", "利", "民", "申", "书", "士", "得", "撒上", "撒下", "王上", "王下",
            "代上", "代下", "拉", "尼", "斯", "伯", "诗", "箴", "传", "歌", "赛", "耶", "哀",
            "结", "但", "何", "珥", "摩", "俄", "拿", "弥", "鸿", "哈", "番", "该", "亚", "玛",
            "太", "可", "路", "约", "徒", "罗", "林前", "林后", "加", "弗", "腓", "西", "帖前",
            "帖后", "提前", "提后", "多", "门", "来", "雅", "彼前", "彼后", "约一", "约二", "约三", "犹", "启"
        )
        val zhCodeT = listOf(
            "創", "出", "利", "民", "申", "書", "士", "得", "撒上", "撒下", "王上", "王下",
            "代上", "代下", "拉", "尼", "斯", "伯", "詩", "箴", "傳", "歌", "賽", "耶", "哀",
            "結", "但", "何", "珥", "摩", "俄", "拿", "彌", "鴻", "哈", "番", "該", "亞", "瑪",
            "太", "可", "路", "約", "徒", "羅", "林前", "林後", "加", "弗", "腓", "西", "帖前",
            "帖後", "提前", "提後", "多", "門", "來", "雅", "彼前", "彼後", "約壹", "約貳", "約參", "猶", "啟"
        )
        // If a key appears in two lists at different positions, the first list wins because of
        // putIfAbsent.
        for (names in listOf(zhFull, zhFullT, zhCode, zhCodeT)) {
            names.forEachIndexed { i, name -> putIfAbsent(name, i + 1) }
        }
        // Extra numeral forms for the three letters of John. They use add, so they are set even if
        // an earlier list already held the key.
        add(62, "约壹", "約一"); add(63, "约贰", "約二"); add(64, "约叁", "約三")
        add(19, "诗篇", "詩篇", "诗", "詩")
    }

    /**
     * Group 1 is the book: an optional 1 to 3, an optional space, a letter, then letters, spaces
     * or dots. This part is matched lazily, so trailing space goes to \s*. Group 2 is the chapter,
     * and group 3 is the verse after ':', '.' or a full-width colon. "1 Cor 13:4" gives "1 Cor",
     * "13", "4"; "Rom 9" leaves group 3 empty.
     */
    private val pattern = Regex("""^\s*([1-3]?\s*\p{L}[\p{L} .]*?)\s*(\d+)(?:\s*[:.：]\s*(\d+))?\s*$""")

    fun bookId(name: String, books: List<BookInfo>): Int? {
        // These steps must produce the same key form used in extra and learn.
        var n = name.lowercase()
        // The longest numeral is replaced first; replacing "i " first would turn "ii " into "i1".
        // "II Kings" becomes "2kings". The replacement applies wherever these letters come before
        // a space, not only at the start.
        n = n.replace("iii ", "3").replace("ii ", "2").replace("i ", "1")
        n = n.replace(Regex("[\\s.]"), "")
        // Catches a blank name from a direct caller; through parse, the book part always contains
        // a letter.
        if (n.isEmpty()) return null
        // 1) manual alias tables (EN/ES/ZH, abbreviations)
        extra[n]?.let { return it }
        // 2) names registered via learn()
        learnt[n]?.let { return it }
        // 3) exact normalized name, else unique-prefix match (≥1 char)
        books.firstOrNull { norm(it.name) == n }?.let { return it.id }
        // If no book name, or more than one, starts with n, singleOrNull gives null and the lookup
        // fails.
        books.filter { norm(it.name).startsWith(n) }.singleOrNull()?.let { return it.id }
        return null
    }

    /**
     * Lighter than bookId's normalization: it keeps dots and roman numerals, so "1 John" becomes
     * "1john".
     */
    private fun norm(name: String): String = name.lowercase().replace(" ", "")

    /**
     * Returns null when the text does not match, the book is unknown, or the chapter is outside
     * 1..chapters.
     */
    fun parse(input: String, books: List<BookInfo>): Ref? {
        val m = pattern.find(input) ?: return null
        val bookRaw = m.groupValues[1]
        val id = bookId(bookRaw, books) ?: return null
        // Relies on books holding the book with id k at index k-1, because alias ids are canonical
        // positions.
        val book = books[id - 1]
        // toIntOrNull returns null for a chapter number too large for Int, so such input gives
        // null instead of throwing.
        val chapter = m.groupValues[2].toIntOrNull() ?: return null
        if (chapter < 1 || chapter > book.chapters) return null
        // An empty group 3 gives a null verse. The verse is not checked against any range.
        val verse = m.groupValues[3].toIntOrNull()
        return Ref(id, chapter, verse)
    }
}
