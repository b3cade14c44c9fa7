/*
 * Google's sign-in and the app data folder of Google Drive, for one account (the e-mail
 * `-Dstandin.drive.email` names, default reader@example.com):
 *   GET  /o/oauth2/v2/auth   sends the browser straight back to the loopback redirect with a code
 *   POST /token              trades a code (checking its PKCE verifier) or a refresh token for tokens
 *   /drive/v3/files[/<id>], /upload/drive/v3/files[/<id>], /drive/v3/about   the files and the e-mail
 * Files live in `<dir>/drive/files` (`<id>` and `<id>.meta`: name, then modified ms); each access
 * token is a file in `<dir>/drive/access` (it expires with its file, or after an hour) and each
 * refresh token one in `<dir>/drive/refresh` (revoked with its file).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json

/** Sets up the sign-in and Drive addresses. */
fun drive(s: StandIn) {
    val root = File(s.dir, "drive")
    val files = File(root, "files").also { it.mkdirs() }
    val access = File(root, "access").also { it.mkdirs() }
    val refresh = File(root, "refresh").also { it.mkdirs() }
    val email = System.getProperty("standin.drive.email") ?: "reader@example.com"
    // code -> client id, redirect address, PKCE challenge
    val codes = HashMap<String, Triple<String, String, String>>()

    fun newToken() = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun tokens(withRefresh: Boolean): JsonObject {
        val a = "ya29." + newToken()
        File(access, a).writeText("${System.currentTimeMillis() + 3_600_000}")
        val out = mutableMapOf("access_token" to JsonPrimitive(a), "expires_in" to JsonPrimitive(3600),
            "token_type" to JsonPrimitive("Bearer"), "scope" to JsonPrimitive("https://www.googleapis.com/auth/drive.appdata"))
        // Every code exchange here returns a refresh token, while Google returns one only when the
        // sign-in asked for access_type=offline.
        if (withRefresh) out["refresh_token"] = JsonPrimitive("1//" + newToken().also { File(refresh, it).writeText(email) })
        return JsonObject(out)
    }
    fun signedIn(ex: HttpExchange): Boolean {
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.matches(Regex("[\\w.]+")) }
        val f = t?.let { File(access, it) }
        if (f != null && f.exists() && f.readText().toLong() > System.currentTimeMillis()) return true
        ex.reply(401, """{"error":{"code":401,"message":"Request had invalid authentication credentials."}}""")
        return false
    }
    fun meta(id: String): Pair<String, Long>? =
        File(files, "$id.meta").takeIf { it.exists() }?.readLines()?.let { it[0] to it[1].toLong() }
    fun resource(id: String): JsonObject {
        val (name, modified) = meta(id)!!
        return JsonObject(mapOf("id" to JsonPrimitive(id), "name" to JsonPrimitive(name), "kind" to JsonPrimitive("drive#file"),
            "modifiedTime" to JsonPrimitive(Instant.ofEpochMilli(modified).toString())))
    }
    fun store(id: String, name: String, data: ByteArray) {
        File(files, id).writeBytes(data)
        // Each write moves the time on, even two in the same millisecond.
        val modified = maxOf(System.currentTimeMillis(), (meta(id)?.second ?: 0L) + 1)
        File(files, "$id.meta").writeText("$name\n$modified\n")
    }

    s.server.createContext("/o/oauth2/v2/auth") { ex ->
        answer(ex) {
            val q = query(ex.requestURI.rawQuery)
            val redirect = q["redirect_uri"].orEmpty()
            if (q["response_type"] != "code" || q["client_id"].isNullOrBlank() || q["code_challenge_method"] != "S256" ||
                !redirect.startsWith("http://127.0.0.1:") || q["scope"]?.contains("drive.appdata") != true) {
                ex.reply(400, "Error 400: invalid_request", "text/plain")
            } else {
                val code = "4/" + newToken()
                codes[code] = Triple(q["client_id"]!!, redirect, q["code_challenge"].orEmpty())
                ex.responseHeaders.add("Location", "$redirect/?state=${enc(q["state"].orEmpty())}&code=${enc(code)}" +
                    "&scope=${enc("https://www.googleapis.com/auth/drive.appdata")}")
                ex.sendResponseHeaders(302, -1)
            }
        }
    }
    s.server.createContext("/token") { ex ->
        answer(ex) {
            val q = query(ex.requestBody.readBytes().decodeToString())
            when (q["grant_type"]) {
                "authorization_code" -> {
                    val grant = codes.remove(q["code"])
                    val challenge = q["code_verifier"]?.let {
                        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
                    }
                    if (grant == null || grant.first != q["client_id"] || grant.second != q["redirect_uri"] || grant.third != challenge) {
                        ex.reply(400, """{"error":"invalid_grant"}""")
                    } else {
                        ex.reply(200, tokens(withRefresh = true).toString())
                    }
                }
                "refresh_token" -> {
                    val t = q["refresh_token"].orEmpty().removePrefix("1//")
                    // The client_id and client_secret sent are not checked here, while Google ties
                    // each refresh token to the client it was issued to.
                    if (t.matches(Regex("[0-9a-f]+")) && File(refresh, t).exists()) ex.reply(200, tokens(withRefresh = false).toString())
                    else ex.reply(400, """{"error":"invalid_grant","error_description":"Token has been expired or revoked."}""")
                }
                else -> ex.reply(400, """{"error":"unsupported_grant_type"}""")
            }
        }
    }
    s.server.createContext("/drive/v3/") { ex ->
        answer(ex) {
            if (!signedIn(ex)) return@answer
            val path = ex.requestURI.path.removePrefix("/drive/v3/")
            val id = path.removePrefix("files/").takeIf { path.startsWith("files/") }
            when {
                // The fields parameter is ignored here, while Drive v3 rejects an about request
                // that names no fields.
                path == "about" -> ex.reply(200, """{"user":{"kind":"drive#user","emailAddress":"$email"}}""")
                path == "files" && ex.requestMethod == "GET" -> {
                    // The q, spaces, pageSize, pageToken and fields parameters are ignored here,
                    // so every file comes back in one page and with modifiedTime, which Drive
                    // returns only when fields asks for it.
                    val list = files.listFiles().orEmpty().filter { it.name.endsWith(".meta") }.sortedBy { it.name }
                        .map { resource(it.name.removeSuffix(".meta")) }
                    ex.reply(200, JsonObject(mapOf("files" to JsonArray(list))).toString())
                }
                id != null && meta(id) == null -> ex.reply(404, """{"error":{"code":404,"message":"File not found: $id."}}""")
                // A GET on a file always returns its content here, while Drive returns content
                // only with alt=media and the file's metadata otherwise.
                id != null && ex.requestMethod == "GET" -> ex.reply(200, File(files, id).readBytes(), "application/octet-stream")
                id != null && ex.requestMethod == "DELETE" -> {
                    File(files, id).delete()
                    File(files, "$id.meta").delete()
                    ex.sendResponseHeaders(204, -1)
                }
                else -> ex.reply(400, """{"error":{"code":400,"message":"Bad request"}}""")
            }
        }
    }
    s.server.createContext("/upload/drive/v3/files") { ex ->
        answer(ex) {
            if (!signedIn(ex)) return@answer
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
            val id = ex.requestURI.path.removePrefix("/upload/drive/v3/files").removePrefix("/")
            val body = ex.requestBody.readBytes()
            val type = query(ex.requestURI.rawQuery)["uploadType"]
            when {
                // Drive also takes resumable uploads and other uploadTypes, but here those get
                // 400, and only the name is kept from the metadata.
                id.isEmpty() && method == "POST" && type == "multipart" -> {
                    val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
                    // Bytes kept one to a char, so the file's own bytes come through unchanged.
                    val parts = String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)
                        .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                    val name = Json.parseToJsonElement(parts[0]).jsonObject["name"]!!.jsonPrimitive.content
                    val newId = newToken().take(28)
                    store(newId, name, parts[1].toByteArray(Charsets.ISO_8859_1))
                    ex.reply(200, resource(newId).toString())
                }
                id.isNotEmpty() && method == "PATCH" && type == "media" && meta(id) != null -> {
                    store(id, meta(id)!!.first, body)
                    ex.reply(200, resource(id).toString())
                }
                else -> ex.reply(400, """{"error":{"code":400,"message":"Bad upload"}}""")
            }
        }
    }
}

/** Runs [block] on [ex] and closes it, whatever happens. */
private fun answer(ex: HttpExchange, block: () -> Unit) {
    try {
        block()
    } finally {
        ex.close()
    }
}

private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

private fun query(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

private fun HttpExchange.reply(status: Int, body: String, type: String = "application/json; charset=UTF-8") =
    reply(status, body.toByteArray(), type)

private fun HttpExchange.reply(status: Int, body: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}
