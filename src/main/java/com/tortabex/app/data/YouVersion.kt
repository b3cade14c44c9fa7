package com.tortabex.app.data

import com.tortabex.app.AppConfig
import com.tortabex.app.platform.httpRequest
import com.tortabex.app.platform.urlEncode
import com.tortabex.app.ui.tr
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Read-only access to the Bibles of the **YouVersion Platform** (`api.youversion.com/v1`, the app's
 * key in the `X-YVP-App-Key` header): the catalogue of versions, one version's details, and one
 * chapter at a time, whose HTML is turned into USFM as [ApiBible] turns its JSON.
 */
object YouVersion {
    /**
     * A version that can be read online: its [id] on the server (or one of [ApiBible]'s), its
     * [code] and [title], the [books] it has (1..66), its [copyright] line and what it is ([about]).
     */
    data class Info(
        val id: Int,
        val code: String,
        val title: String,
        val books: Set<Int>,
        val copyright: String,
        val about: String,
    )

    /** A reply the server refused with [status]; the message says why, for the reader. */
    class HttpException(val status: Int, message: String) : IOException(message)

    /** The USFM codes of the 66 books, in the order of their numbers. */
    val BOOKS: List<String> = ("GEN EXO LEV NUM DEU JOS JDG RUT 1SA 2SA 1KI 2KI 1CH 2CH EZR NEH EST JOB PSA PRO ECC SNG " +
        "ISA JER LAM EZK DAN HOS JOL AMO OBA JON MIC NAM HAB ZEP HAG ZEC MAL MAT MRK LUK JHN ACT ROM 1CO 2CO GAL EPH PHP " +
        "COL 1TH 2TH 1TI 2TI TIT PHM HEB JAS 1PE 2PE 1JN 2JN 3JN JUD REV").split(' ')

    private const val BASE = "https://api.youversion.com/v1"
    private val base: String get() = System.getProperty("youversion.base") ?: BASE // the property points it at a stand-in

    /** The English versions the platform offers, page after page. */
    fun bibles(): List<Info> {
        val out = ArrayList<Info>()
        var token: String? = null
        do {
            val url = "$base/bibles?language_ranges%5B%5D=en&page_size=100" + (token?.let { "&page_token=${urlEncode(it)}" } ?: "")
            val page = Json.parseToJsonElement(call(url)).jsonObject
            (page["data"] as? JsonArray)?.forEach { el -> (el as? JsonObject)?.let(::info)?.let(out::add) }
            token = page.str("next_page_token")?.takeIf { it.isNotEmpty() }
        } while (token != null)
        return out
    }

    /** The details of version [id], with its books; null when the platform has no such version. */
    fun bible(id: Int): Info? = try {
        info(Json.parseToJsonElement(call("$base/bibles/$id")).jsonObject)
    } catch (e: HttpException) {
        if (e.status == 404) null else throw e
    }

    /** One chapter of version [id] as USFM: [book] 1..66, [chapter]. */
    fun chapterUsfm(id: Int, book: Int, chapter: Int): String {
        val passage = "${BOOKS[book - 1]}.$chapter"
        val body = Json.parseToJsonElement(
            call("$base/bibles/$id/passages/$passage?format=html&include_headings=false&include_notes=false"),
        ).jsonObject
        val html = body.str("content") ?: throw IOException(tr("YouVersion didn't send this chapter"))
        return toUsfm(html, book, chapter)
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun info(o: JsonObject): Info? {
        val id = (o["id"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
        val code = o.str("abbreviation") ?: o.str("localized_abbreviation") ?: return null
        val books = (o["books"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.let(BOOKS::indexOf) }
            ?.filter { it >= 0 }?.map { it + 1 }?.toSet()
        return Info(
            id, code, o.str("localized_title") ?: o.str("title") ?: code,
            books?.takeIf { it.isNotEmpty() } ?: (1..66).toSet(),
            o.str("copyright").orEmpty(), o.str("info") ?: o.str("promotional_content").orEmpty(),
        )
    }

    // ── HTML → USFM ──

    private val TAG = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*?)(/?)>")
    private val CLASS = Regex("class\\s*=\\s*\"([^\"]*)\"")
    private val VERSE = Regex("\\bv\\s*=\\s*\"([^\"]*)\"")
    private val ENTITY = Regex("&(#[0-9]+|#x[0-9a-fA-F]+|[a-zA-Z]+);")
    private val VOID = setOf("br", "hr", "img", "wbr")
    private val NAMED = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")

    // Classes whose text is not the chapter's: verse labels, notes, headings and titles.
    private val SKIPPED = setOf("yv-vlbl", "yv-n", "yv-h", "note", "s", "s1", "s2", "s3", "ms", "ms1", "mr", "r", "sr", "d",
        "qa", "sp", "cl", "mt", "mt1", "mt2", "label", "heading")

    /** Pure: the passage [html] the platform sends, as USFM the app's reader understands. */
    fun toUsfm(html: String, book: Int, chapter: Int): String = buildString {
        append("\\id ").append(BOOKS[book - 1]).append('\n')
        append("\\c ").append(chapter).append('\n')
        // What each open tag wrote, so its end tag can close it: 0 nothing, 1 words of Jesus,
        // 2 skipped text, 3 upper-cased text.
        val open = ArrayList<Int>()
        var skip = 0
        var upper = 0
        var at = 0
        fun text(s: String) {
            if (skip > 0 || s.isEmpty()) return
            val t = s.replace(ENTITY) { m -> entity(m.groupValues[1]) }.replace('\u00a0', ' ').replace("\\", " ")
            append(if (upper > 0) t.uppercase() else t)
        }
        for (m in TAG.findAll(html)) {
            text(html.substring(at, m.range.first))
            at = m.range.last + 1
            val closing = m.groupValues[1] == "/"
            val name = m.groupValues[2].lowercase()
            if (closing) {
                when (open.removeLastOrNull()) {
                    1 -> append("\\wj*")
                    2 -> skip--
                    3 -> upper--
                }
                continue
            }
            val attrs = m.groupValues[3]
            val classes = CLASS.find(attrs)?.groupValues?.get(1)?.split(' ')?.filter { it.isNotEmpty() }.orEmpty()
            if (name in VOID) { if (name == "br") text(" "); continue }
            val verse = if ("yv-v" in classes) VERSE.find(attrs)?.groupValues?.get(1) else null
            val kind = when {
                verse != null -> { if (skip == 0) append("\n\\v ").append(verse.takeWhile { it.isDigit() }).append(' '); 0 }
                classes.any { it in SKIPPED } -> { skip++; 2 }
                "wj" in classes && skip == 0 -> { append("\\wj "); 1 }
                "nd" in classes || "sc" in classes -> { upper++; 3 }
                name == "div" || name == "p" -> {
                    val q = classes.firstOrNull { it.startsWith("q") }
                    if (skip == 0) when {
                        q != null -> append("\n\\q").append(if (q == "q2" || q == "q3") "2" else "1").append('\n')
                        classes.isNotEmpty() && "b" !in classes -> append("\n\\p\n")
                    }
                    0
                }
                else -> 0
            }
            if (m.groupValues[4] != "/") open.add(kind) else if (kind == 2) skip-- else if (kind == 3) upper--
        }
        text(html.substring(at))
    }

    private fun entity(e: String): String = when {
        e.startsWith("#x") -> e.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: "&$e;"
        e.startsWith("#") -> e.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: "&$e;"
        else -> NAMED[e] ?: "&$e;"
    }

    // ── network ──

    /** Fetches [url] with the app's key; a refusal becomes an [HttpException] saying why. */
    private fun call(url: String): String {
        val key = AppConfig.youVersionKey
        if (key.isBlank()) throw IOException(tr("This build has no YouVersion key"))
        val r = httpRequest(url, headers = mapOf("X-YVP-App-Key" to key, "Accept" to "application/json"))
        if (r.status in 200..299) return r.text
        if (r.status == 401 || r.status == 403) throw HttpException(r.status, tr("YouVersion didn't accept the app's key"))
        throw HttpException(r.status, tr("YouVersion error {0}", r.status))
    }
}
