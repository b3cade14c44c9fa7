/*
 * The two online-Bible services. The YouVersion Platform under `/youversion/v1/`: the catalogue
 * `bibles`, one version `bibles/{id}` and a chapter `bibles/{id}/passages/{BOOK}.{chapter}` as
 * HTML, for the key in `X-YVP-App-Key`. API.Bible under `/apibible/v1/`: a chapter
 * `bibles/{id}/chapters/{BOOK}.{chapter}` as JSON and `bibles/{id}/search?query=...`, for the key in
 * `api-key`. The texts are the USFM files in `stubs/standin/bibles/`, each listed in the catalogue
 * by the `.properties` file of its name; API.Bible's Bibles are all answered from the text
 * `-Dstandin.apibible.text` names (default `web`). The keys taken are the build's own
 * (`-Dstandin.youversion.key`, `-Dstandin.apibible.key`), any other gets 401; with
 * `-Dstandin.bibles.status=<code>` every chapter and search is answered with that status instead.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.Properties
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Sets up `/youversion/v1/` and `/apibible/v1/`. */
fun onlineBibles(s: StandIn) {
    val texts = File("stubs/standin/bibles").listFiles().orEmpty().filter { it.name.endsWith(".usfm") }.sortedBy { it.name }
        .associate { f -> f.name.removeSuffix(".usfm") to SampleBible(f) }
    s.server.createContext("/youversion/v1/") { ex ->
        try {
            if (ex.requestHeaders.getFirst("X-YVP-App-Key") != (System.getProperty("standin.youversion.key") ?: "YOUR_YOUVERSION_KEY")) {
                send(ex, 401, """{"message":"Invalid app key"}""")
            } else youVersion(ex, texts.values.toList())
        } finally { ex.close() }
    }
    s.server.createContext("/apibible/v1/") { ex ->
        try {
            if (ex.requestHeaders.getFirst("api-key") != (System.getProperty("standin.apibible.key") ?: "YOUR_API_BIBLE_KEY")) {
                send(ex, 401, """{"statusCode":401,"error":"Unauthorized","message":"Invalid API key"}""")
            } else apiBible(ex, texts[System.getProperty("standin.apibible.text") ?: "web"])
        } finally { ex.close() }
    }
}

/** One sample text: its catalogue entry and its chapters, by "BOOK.chapter". */
private class SampleBible(usfm: File) {
    val about = Properties().apply { File(usfm.parentFile, usfm.name.removeSuffix(".usfm") + ".properties").reader().use { load(it) } }
    val id: String get() = about.getProperty("id")
    val chapters: Map<String, List<Para>> = read(usfm.readText())
}

/** A paragraph of a chapter ([style] `p`, `q1`, `q2`) and what it holds, in order. */
private class Para(val style: String, val pieces: MutableList<Piece> = ArrayList())

/** A verse's start, or text (the words of Jesus when [red]). */
private class Piece(val verse: Int?, val text: String = "", val red: Boolean = false)

private val INLINE = Regex("""\\v (\d+) ?|\\wj\*|\\wj ?""")

/** The chapters of a USFM text with the markers the samples use: `\id`, `\c`, `\p`, `\q1`, `\q2`, `\v`, `\wj`. */
private fun read(usfm: String): Map<String, List<Para>> {
    val out = LinkedHashMap<String, MutableList<Para>>()
    var book = ""
    var chapter: MutableList<Para>? = null
    var red = false
    for (line in usfm.lines()) {
        val marker = Regex("""^\\(\w+)\s*""").find(line)
        var rest = line
        when (marker?.groupValues?.get(1)) {
            "rem" -> continue
            "id" -> { book = line.substringAfter(' ').take(3); continue }
            "c" -> { chapter = out.getOrPut("$book.${line.substringAfter(' ').trim()}") { ArrayList() }; continue }
            "p", "q1", "q2" -> { chapter?.add(Para(marker.groupValues[1])); rest = line.substring(marker.range.last + 1) }
        }
        val para = chapter?.lastOrNull() ?: continue
        var at = 0
        fun text(until: Int) { rest.substring(at, until).takeIf { it.isNotEmpty() }?.let { para.pieces += Piece(null, it, red) } }
        for (m in INLINE.findAll(rest)) {
            text(m.range.first)
            at = m.range.last + 1
            when {
                m.value.startsWith("\\v") -> para.pieces += Piece(m.groupValues[1].toInt())
                m.value == "\\wj*" -> red = false
                else -> red = true
            }
        }
        text(rest.length)
        if (rest.isNotBlank()) para.pieces += Piece(null, " ", red)
    }
    return out
}

// ── YouVersion ──

private fun youVersion(ex: HttpExchange, bibles: List<SampleBible>) {
    val path = ex.requestURI.path.removePrefix("/youversion/v1/").split('/')
    val bible = path.getOrNull(1)?.let { id -> bibles.firstOrNull { it.id == id } }
    when {
        path.size == 1 && path[0] == "bibles" -> {
            val lang = query(ex)["language_ranges[]"]
            val listed = bibles.filter { lang == null || it.about.getProperty("language_tag", "en").startsWith(lang.removeSuffix("*")) }
            send(ex, 200, buildJsonObject {
                put("data", JsonArray(listed.map(::entry)))
                put("next_page_token", null as String?)
            }.toString())
        }
        bible == null -> send(ex, 404, """{"message":"Not found"}""")
        path.size == 2 -> send(ex, 200, entry(bible).toString())
        path.size == 4 && path[2] == "passages" -> {
            val status = System.getProperty("standin.bibles.status")?.toInt()
            val paras = bible.chapters[path[3]]
            when {
                status != null -> send(ex, status, """{"message":"Stand-in status"}""")
                paras == null -> send(ex, 404, """{"message":"Not found"}""")
                else -> send(ex, 200, buildJsonObject {
                    put("id", path[3])
                    put("content", html(paras))
                    put("reference", path[3])
                }.toString())
            }
        }
        else -> send(ex, 404, """{"message":"Not found"}""")
    }
}

/** A version as the catalogue describes it. */
private fun entry(b: SampleBible): JsonObject = buildJsonObject {
    put("id", b.id.toInt())
    put("abbreviation", b.about.getProperty("abbreviation"))
    put("localized_abbreviation", b.about.getProperty("abbreviation"))
    put("title", b.about.getProperty("title"))
    put("localized_title", b.about.getProperty("title"))
    put("language_tag", b.about.getProperty("language_tag", "en"))
    put("copyright", b.about.getProperty("copyright", ""))
    put("info", b.about.getProperty("info", ""))
    putJsonArray("books") { BOOKS.forEach { add(it) } }
}

/** A chapter as the platform's HTML: a div per paragraph, verse anchors and labels, the words of Jesus in `wj`. */
private fun html(paras: List<Para>): String = buildString {
    append("<div>")
    for (p in paras) {
        append("<div class=\"").append(p.style).append("\">")
        for (piece in p.pieces) when {
            piece.verse != null -> append("<span class=\"yv-v\" v=\"${piece.verse}\"></span><span class=\"yv-vlbl\">${piece.verse}</span>")
            piece.red -> append("<span class=\"wj\">").append(escape(piece.text)).append("</span>")
            else -> append(escape(piece.text))
        }
        append("</div>")
    }
    append("</div>")
}

private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

// ── API.Bible ──

private fun apiBible(ex: HttpExchange, text: SampleBible?) {
    val path = ex.requestURI.path.removePrefix("/apibible/v1/").split('/')
    val status = System.getProperty("standin.bibles.status")?.toInt()
    when {
        text == null || path.size < 3 || path[0] != "bibles" -> send(ex, 404, """{"statusCode":404,"message":"Not Found"}""")
        status != null -> send(ex, status, """{"statusCode":$status,"message":"Stand-in status"}""")
        path.size == 4 && path[2] == "chapters" -> {
            val paras = text.chapters[path[3]] ?: return send(ex, 404, """{"statusCode":404,"message":"Not Found"}""")
            send(ex, 200, buildJsonObject {
                putJsonObject("data") {
                    put("id", path[3])
                    put("bibleId", path[1])
                    put("bookId", path[3].substringBefore('.'))
                    put("number", path[3].substringAfter('.'))
                    // The content is always JSON here, whatever content-type asks for, while
                    // API.Bible returns HTML unless content-type=json is sent.
                    put("content", content(path[3], paras))
                    put("copyright", text.about.getProperty("copyright", ""))
                }
            }.toString())
        }
        path.size == 3 && path[2] == "search" -> {
            val words = query(ex)["query"].orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
            // The limit and offset parameters are ignored, so up to 100 verses come back, while
            // API.Bible returns 10 unless limit says otherwise; total here counts only the verses
            // returned, not every match.
            val hits = verses(text).filter { (_, t) -> words.isNotEmpty() && words.all { it in t.lowercase() } }.take(100)
            send(ex, 200, buildJsonObject {
                putJsonObject("data") {
                    put("query", query(ex)["query"].orEmpty())
                    put("total", hits.size)
                    put("verseCount", hits.size)
                    putJsonArray("verses") {
                        hits.forEach { (id, t) -> add(buildJsonObject { put("id", id); put("bibleId", path[1]); put("text", t) }) }
                    }
                }
            }.toString())
        }
        else -> send(ex, 404, """{"statusCode":404,"message":"Not Found"}""")
    }
}

/** A chapter as API.Bible's JSON content: paragraphs of verse tags and text, the words of Jesus a `wj` char. */
private fun content(chapterId: String, paras: List<Para>): JsonArray = buildJsonArray {
    var verse = 0
    for (p in paras) add(buildJsonObject {
        put("name", "para")
        put("type", "tag")
        putJsonObject("attrs") { put("style", p.style) }
        putJsonArray("items") {
            for (piece in p.pieces) {
                if (piece.verse != null) {
                    verse = piece.verse
                    add(buildJsonObject {
                        put("name", "verse")
                        put("type", "tag")
                        putJsonObject("attrs") { put("number", "$verse"); put("style", "v"); put("sid", "${chapterId.replace('.', ' ')}:$verse") }
                        putJsonArray("items") { add(buildJsonObject { put("text", "$verse"); put("type", "text") }) }
                    })
                    continue
                }
                val text = buildJsonObject {
                    put("text", piece.text)
                    put("type", "text")
                    putJsonObject("attrs") { put("verseId", "$chapterId.$verse") }
                }
                add(if (!piece.red) text else buildJsonObject {
                    put("name", "char")
                    put("type", "tag")
                    putJsonObject("attrs") { put("style", "wj") }
                    putJsonArray("items") { add(text) }
                })
            }
        }
    })
}

/** Every verse of [text] with its words, as "BOOK.chapter.verse". */
private fun verses(text: SampleBible): List<Pair<String, String>> = text.chapters.flatMap { (id, paras) ->
    val out = LinkedHashMap<Int, StringBuilder>()
    var verse = 0
    for (p in paras) for (piece in p.pieces) {
        if (piece.verse != null) verse = piece.verse else if (verse > 0) out.getOrPut(verse) { StringBuilder() }.append(piece.text)
    }
    out.map { (v, t) -> "$id.$v" to t.toString().replace(Regex("\\s+"), " ").trim() }
}

// ── both ──

private val BOOKS = ("GEN EXO LEV NUM DEU JOS JDG RUT 1SA 2SA 1KI 2KI 1CH 2CH EZR NEH EST JOB PSA PRO ECC SNG ISA JER LAM " +
    "EZK DAN HOS JOL AMO OBA JON MIC NAM HAB ZEP HAG ZEC MAL MAT MRK LUK JHN ACT ROM 1CO 2CO GAL EPH PHP COL 1TH 2TH " +
    "1TI 2TI TIT PHM HEB JAS 1PE 2PE 1JN 2JN 3JN JUD REV").split(' ')

private fun query(ex: HttpExchange): Map<String, String> =
    ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

private fun send(ex: HttpExchange, status: Int, json: String) {
    val body = json.toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, body.size.toLong())
    ex.responseBody.write(body)
}
