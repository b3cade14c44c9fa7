package com.tortabex.app.data

import com.tortabex.app.platform.httpRequest
import com.tortabex.app.platform.sleepMillis
import com.tortabex.app.platform.urlEncode
import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Read‑only access to Bibles hosted on **API.Bible**: the CSB, the NKJV and The Message. Like
 * [YouVersion], this does NOT import Scripture into the local database; it fetches one chapter at a
 * time and converts the structured JSON it returns into USFM.
 *
 * The catalogue ([bibles]) reuses [YouVersion.Info], so these versions are described the same way
 * as YouVersion's.
 *
 * Network is injectable ([http]); the default sends the user's API.Bible key ([key]).
 */
object ApiBible {
    // Synthetic ids for the versions this engine serves.
    const val CSB = 1_000_003
    const val NKJV = 1_000_004
    const val MSG = 1_000_005

    /** API.Bible attribution, appended to each copyright line. */
    private const val VIA = "Text from API.Bible (api.bible)."

    /**
     * `remote` is the API.Bible Bible id placed in request URLs.
     */
    class Bible(val info: YouVersion.Info, val remote: String)

    /** The versions this engine provides (ids must not collide with YouVersion's). */
    val bibles: List<Bible> = listOf(
        // The CSB's full canon (all 66 books).
        // The names and descriptions are tr-keys; the copyright line stays as written.
        Bible(YouVersion.Info(CSB, "CSB", trKey("Christian Standard Bible"),
            (1..66).toSet(),
            "CSB © 2017 Holman Bible Publishers. " + VIA,
            trKey("A translation (2017) that balances word-for-word accuracy with clear, readable English. Read online from API.Bible and kept on this tablet as you read.")
        ), "a556c5305ee15c3f-01"),
        // King James in modern English (1982).
        Bible(YouVersion.Info(NKJV, "NKJV", trKey("New King James Version"),
            (1..66).toSet(),
            "NKJV © 1982 Thomas Nelson. " + VIA,
            trKey("The King James Version in modern English (1982), word for word and close to the KJV's wording. Read online from API.Bible and kept on this tablet as you read.")
        ), "63097d2a0a2f7db3-01"),
        // A paraphrase in everyday English.
        Bible(YouVersion.Info(MSG, "MSG", trKey("The Message"),
            (1..66).toSet(),
            "The Message © 1993, 2002, 2018 Eugene H. Peterson. " + VIA,
            trKey("Eugene Peterson's paraphrase (1993\u20132002) in everyday, conversational English, with verses in groups. Read online from API.Bible and kept on this tablet as you read.")
        ), "6f11a7de016f942e-01")
    )

    /** The user's API.Bible key (a secret — never logged). Blank until they add one in Settings. */
    @Volatile var key: String = ""

    /** True for the synthetic versions this engine serves. */
    fun isApiBible(id: Int): Boolean = bibles.any { it.info.id == id }

    /**
     * Throws NoSuchElementException for an id not in [bibles], so callers should check
     * [isApiBible] first.
     */
    private fun remote(id: Int) = bibles.first { it.info.id == id }.remote

    /** Fetch one chapter as USFM for [book] (1..66) [chapter]. */
    fun chapterUsfm(id: Int, book: Int, chapter: Int): String {
        // `book` is 1-based. A value below 1 or past the end of `BOOKS` throws.
        val osis = YouVersion.BOOKS[book - 1]
        val body = call("$BASE/bibles/${remote(id)}/chapters/$osis.$chapter?$OPTIONS")
        return toUsfm(body, book, chapter)
    }

    /**
     * Full-text search one Bible on API.Bible's server. Returns the first 100 hits in canonical
     * order, as absolute verse-refs (BibleImport.vid) paired with a one-line excerpt.
     */
    fun search(id: Int, query: String): List<Pair<Int, String>> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val body = call("$BASE/bibles/${remote(id)}/search?query=${urlEncode(q)}&limit=100&sort=canonical")
        // A payload without "data" or "verses" yields no hits rather than an error.
        val data = Json.parseToJsonElement(body).jsonObject["data"]?.jsonObject ?: return emptyList()
        val verses = data["verses"] as? JsonArray ?: return emptyList()
        val out = ArrayList<Pair<Int, String>>()
        for (v in verses) {
            val o = v.jsonObject
            // The "id" is "{BOOKCODE}.{chapter}.{verse}" — recover book/chapter/verse from it.
            val idPrim = o["id"] as? JsonPrimitive ?: continue
            val parts = idPrim.content.split('.')
            // `indexOf` gives -1 for an unknown book code, so `book` becomes 0. The check below
            // drops that hit, but only after chapter and verse have parsed.
            val book = YouVersion.BOOKS.indexOf(parts.getOrNull(0)) + 1
            val chapter = parts.getOrNull(1)?.toIntOrNull() ?: continue
            val verse = parts.getOrNull(2)?.toIntOrNull() ?: continue
            if (book == 0) continue
            val text = (o["text"] as? JsonPrimitive)?.content ?: ""
            // Whitespace runs, including newlines, collapse to single spaces so each excerpt fits
            // on one line.
            out.add(BibleImport.vid(book, chapter, verse) to text.replace(Regex("\\s+"), " ").trim())
        }
        return out
    }

    private val BASE: String get() = System.getProperty("apibible.base") ?: "https://rest.api.bible/v1" // the property points it at a stand-in

    // JSON content with verse numbers only, and no notes, titles or chapter numbers.
    private const val OPTIONS =
        "content-type=json&include-notes=false&include-titles=false&include-chapter-numbers=false" +
            "&include-verse-numbers=true&include-verse-spans=false"

    // ── JSON → USFM ───────────────────────────────────────────────────────────────────

    /** Pure: convert an API.Bible chapter JSON payload into USFM the existing parser understands. */
    fun toUsfm(json: String, book: Int, chapter: Int): String {
        // Fails with IOException when "data" or "content" is absent.
        val content = Json.parseToJsonElement(json).jsonObject["data"]?.jsonObject?.get("content")?.jsonArray
            ?: throw IOException("API.Bible didn't send this chapter")
        return buildString {
            // The header is written before any content so the parser sees the book and chapter
            // first.
            append("\\id ").append(YouVersion.BOOKS[book - 1]).append('\n')
            append("\\c ").append(chapter).append('\n')
            walk(content, upper = false)
        }
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
    private fun style(o: JsonObject): String =
        (o["attrs"] as? JsonObject)?.get("style")?.jsonPrimitive?.content ?: ""

    private fun StringBuilder.walk(items: JsonArray, upper: Boolean) {
        for (el in items) {
            // Elements that are not objects are skipped silently.
            val o = el as? JsonObject ?: continue
            if (o.str("type") == "text") {
                // nbsp→space; drop any stray backslash so the text can't start another USFM tag.
                val t = (o.str("text") ?: "").replace('\u00a0', ' ').replace("\\", " ")
                // Inside "nd" or "sc", `upper` stays true for all nested text, including any
                // nested "wj".
                append(if (upper) t.uppercase() else t)
                continue
            }
            val kids = o["items"] as? JsonArray
            when (o.str("name")) {
                // Character styles.
                "char" -> when (style(o)) {
                    "nd", "sc" ->   // the LORD / divine name and small caps — upper-case here
                        walk(kids ?: JsonArray(emptyList()), upper = true)
                    "wj" ->   // words of Jesus
                        append("\\wj ").also { walk(kids ?: JsonArray(emptyList()), upper) }.append("\\wj*")
                    "xt", "xo", "fr", "ft", "tl", "qac" -> Unit // skip xref/footnotes/etc.
                    else -> walk(kids ?: JsonArray(emptyList()), upper)
                }
                "note" -> Unit
                "verse" -> {
                    val n = (o["attrs"] as? JsonObject)?.get("number")?.jsonPrimitive?.content
                    // Each verse starts on a new line so the marker is never glued to the text
                    // before it.
                    if (!n.isNullOrBlank()) append("\n\\v ").append(n).append(' ')
                }
                // Paragraph styles. A heading is skipped together with its contents.
                "para" -> {
                    val s = style(o)
                    when {
                        // This must stay ahead of the `startsWith("q")` branch. Otherwise "qa"
                        // would be emitted as poetry instead of being skipped as a heading.
                        Regex("(s|ms|mt|mr|sr|r|d|qa|sp|cl|cp|h|toc)\\d?").matches(s) -> Unit
                        // Poetry: q2 and q3 become \q2, every other q-style becomes \q1.
                        s.startsWith("q") -> {
                            // For example, "q2" and "q3" give \q2, while "q", "q1" and "q4" all
                            // give \q1.
                            append("\n\\q").append(if (s == "q2" || s == "q3") "2" else "1").append('\n')
                            walk(kids ?: JsonArray(emptyList()), upper)
                        }
                        // The contents stay in the paragraph already open.
                        s == "b" -> walk(kids ?: JsonArray(emptyList()), upper) // stanza break: no marker emitted
                        else -> {
                            append("\n\\p\n")
                            walk(kids ?: JsonArray(emptyList()), upper)
                        }
                    }
                }
                else -> walk(kids ?: JsonArray(emptyList()), upper) // nested unknowns
            }
        }
    }

    // ── network ─────────────────────────────────────────────────────────────────────

    /** Fetch [url] through [http], retrying with backoff on 429 and server errors. */
    private fun call(url: String): String {
        val apiKey = key
        if (apiKey.isBlank()) throw IOException("No API.Bible key. Add one in Settings → Bibles.")
        var backoff = 1000L
        // Up to three attempts. Each 429 or 5xx reply sleeps first and then doubles the wait:
        // 1000, 2000, then 4000 ms. Three retryable replies in a row therefore cost about 7 s
        // before the final throw.
        repeat(3) {
            val (status, body) = http(url)
            if (status in 200..299) return body
            // `return@repeat` only ends this attempt and moves to the next one. The `return body`
            // above returns from `call` itself, because `repeat` is inline.
            if (status == 429 || status >= 500) { sleepMillis(backoff); backoff *= 2; return@repeat }
            // A rejected key is not retried; it fails at once with its own message. Any other
            // non-2xx status also fails without a retry.
            if (status == 401 || status == 403)
                throw YouVersion.HttpException(status, tr("API.Bible didn't accept the key"))
            throw YouVersion.HttpException(status, tr("API.Bible error {0}", status))
        }
        // Reached only when all three replies were 429 or 5xx. It reports 429 even if the last
        // reply was a server error.
        throw YouVersion.HttpException(429, "API.Bible limit reached")
    }

    // Swappable transport; defaults to [get].
    @Volatile var http: (String) -> Pair<Int, String> = ::get

    private fun get(url: String): Pair<Int, String> {
        // [key] is read here on each request and sent as the "api-key" header.
        val r = httpRequest(url, headers = mapOf("api-key" to key))
        return r.status to r.text
    }
}
