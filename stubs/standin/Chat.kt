/*
 * The AI chat's answering service. `POST /chat` takes
 * `{"question": "...", "sources": [{"title": "...", "url": "...", "text": "..."}, ...]}` and answers
 * `{"answer": "...", "cited": [places in "sources" of the sources it drew on]}`. It is no language
 * model: it takes the question's words, finds the (at most three) sources whose text shares the most
 * of them (by their titles when no text shares any), and quotes from each the clause that shares the
 * most; when no source shares any, it says so and cites none.
 */
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Sets up `/chat`. */
fun chat(s: StandIn) {
    s.server.createContext("/chat") { ex ->
        try {
            if (ex.requestMethod != "POST") {
                ex.sendResponseHeaders(405, -1)
                return@createContext
            }
            val asked = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            val sources = asked["sources"]!!.jsonArray.map {
                it.jsonObject["title"]!!.jsonPrimitive.content to it.jsonObject["text"]!!.jsonPrimitive.content
            }
            val (answer, cited) = answer(asked["question"]!!.jsonPrimitive.content, sources)
            val body = buildJsonObject {
                put("answer", answer)
                put("cited", buildJsonArray { cited.forEach { add(it) } })
            }.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        } finally { ex.close() }
    }
}

/** The answer to [question] from [sources] (title to text), and the places of the sources it quotes. */
private fun answer(question: String, sources: List<Pair<String, String>>): Pair<String, List<Int>> {
    val asked = words(question).filter { it.length > 2 && it !in COMMON }.distinct()
    fun shared(text: String): List<String> = words(text).let { t -> asked.filter { w -> t.any { same(it, w) } } }
    // Sources are ranked by the words their text shares; only when no text shares any, by their titles.
    val byText = sources.indices.map { it to shared(sources[it].second).size }
    val ranked = if (byText.any { it.second > 0 }) byText else sources.indices.map { it to shared(sources[it].first).size }
    val best = ranked.filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
    if (best.isEmpty()) return "None of the ${sources.size} sources sent speaks of ${asked.joinToString(", ")}." to emptyList()
    val quotes = best.map { i ->
        val (title, text) = sources[i]
        val clause = text.split(Regex("(?<=[.;:?!])\\s+|\\n+")).filter { it.isNotBlank() }.maxByOrNull { shared(it).size } ?: text
        "$title: “${clause.trim().trimEnd(';', ':', ',')}”"
    }
    val about = best.flatMap { shared("${sources[it].first} ${sources[it].second}") }.distinct().joinToString(", ")
    return "What the sources sent say of $about:\n\n${quotes.joinToString("\n\n")}" to best
}

private fun words(text: String): List<String> = Regex("[a-z']+").findAll(text.lowercase()).map { it.value.trim('\'') }.toList()

/** The same word, or one a longer form of the other ("believe", "believeth"). */
private fun same(a: String, b: String): Boolean =
    a == b || minOf(a.length, b.length) >= 4 && (a.startsWith(b) || b.startsWith(a))

/** Words a question asks with that say nothing of what it is about. */
private val COMMON = setOf(
    "what", "who", "whom", "why", "how", "when", "where", "which", "does", "did", "the", "and", "for", "say", "says",
    "about", "tell", "mean", "means", "this", "that", "with", "from", "bible", "chapter", "verse", "verses", "are", "was",
)
