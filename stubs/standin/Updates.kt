/*
 * The website's update file and the usage-statistics endpoint. `GET /download/latest.json`
 * offers the version `-Dstandin.updates.version` names (default 2.99.0) as its "apk";
 * `POST /track` takes a batch of usage events and appends its body, one line a batch, to
 * `<dir>/usage.jsonl`.
 */
package standin

import java.io.File

/** Sets up `/download/latest.json` and `/track`. */
fun updates(s: StandIn) {
    val received = File(s.dir, "usage.jsonl")
    s.server.createContext("/download/latest.json") { ex ->
        try {
            val version = System.getProperty("standin.updates.version") ?: "2.99.0"
            val body = """{"apk":{"version":"$version"}}""".toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        } finally { ex.close() }
    }
    s.server.createContext("/track") { ex ->
        try {
            received.appendText(ex.requestBody.readBytes().decodeToString() + "\n")
            val ok = "1".toByteArray()
            ex.sendResponseHeaders(200, ok.size.toLong())
            ex.responseBody.write(ok)
        } finally { ex.close() }
    }
}
