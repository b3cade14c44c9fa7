package com.tortabex.app.data

import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.httpRequest
import java.io.IOException

/**
 * The AI chat's answering service, an outside AI service: the question goes out with the sources
 * to ground it on, and the answer comes back with the sources it drew on.
 */
object ChatService {
    const val URL = "https://bible-app.example/chat"

    /** An answer, and the sources sent that it drew on. */
    class Answer(val text: String, val cited: List<AppSource>)

    /**
     * Asks [question], grounded on [sources]. The service names the sources it drew on by their
     * place in the list sent. Throws an [IOException] when it can't be reached or its reply is not an answer.
     */
    fun ask(question: String, sources: List<AppSource>): Answer {
        val sent = JSONArray().apply {
            sources.forEach { put(JSONObject().put("title", it.title).put("url", it.url).put("text", it.text)) }
        }
        val body = JSONObject().put("question", question).put("sources", sent).toString().encodeToByteArray()
        val r = httpRequest(System.getProperty("chat.url") ?: URL, "POST", // the property points it at a stand-in
            mapOf("Content-Type" to "application/json"), body, readTimeoutMs = 60000)
        if (r.status != 200) throw IOException("HTTP ${r.status}")
        return try {
            val o = JSONObject(r.text)
            val cited = o.optJSONArray("cited") ?: JSONArray()
            Answer(o.getString("answer"), (0 until cited.length()).mapNotNull { sources.getOrNull(cited.getInt(it)) })
        } catch (e: RuntimeException) {
            throw IOException("Not an answer: ${e.message}", e)
        }
    }
}
