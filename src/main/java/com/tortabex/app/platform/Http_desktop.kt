/*
 * Sends one blocking HTTP request through HttpURLConnection and returns status and body, so HTTP
 * error statuses arrive as results while connection failures still throw.
 */
package com.tortabex.app.platform

import java.net.HttpURLConnection
import java.net.URL

fun httpRequest(
    url: String,
    method: String = "GET",
    headers: Map<String, String> = emptyMap(),
    body: ByteArray? = null,
    connectTimeoutMs: Int = 15000,
    readTimeoutMs: Int = 20000,
): HttpResult {
    val c = (URL(url).openConnection() as HttpURLConnection)
    try {
        c.requestMethod = method
        c.connectTimeout = connectTimeoutMs
        c.readTimeout = readTimeoutMs
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
        }
        val status = c.responseCode
        // Reading inputStream throws on error statuses, so their body comes from errorStream; a
        // null stream yields an empty body.
        val stream = if (status in 200..299) c.inputStream else c.errorStream
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        return HttpResult(status, bytes)
    } finally {
        c.disconnect()
    }
}

fun sleepMillis(ms: Long) = Thread.sleep(ms)
