package com.tortabex.app.data

import com.tortabex.app.platform.HttpResult
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.httpRequest
import com.tortabex.app.platform.randomHex
import com.tortabex.app.platform.urlEncode
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's own folder on the person's Google Drive (the app data folder, all that the
 * `drive.appdata` scope reaches), as a [SyncStore], with the access [token] from sign-in.
 * A token Drive refuses throws [DriveAuthException]; any other failure an [IOException].
 */
class DriveStore(private val token: String) : SyncStore {
    private val base = System.getProperty("google.drive") ?: BASE // the property points it at a stand-in

    /** The files by name as the last [list] found them, for [write] to find the one it replaces. */
    private var byName: MutableMap<String, RemoteFile>? = null

    override fun list(): List<RemoteFile> {
        val files = ArrayList<RemoteFile>()
        var page: String? = null
        do {
            val o = JSONObject(call("GET", "$base/drive/v3/files?spaces=appDataFolder&pageSize=1000" +
                "&fields=" + urlEncode("nextPageToken,files(id,name,modifiedTime)") +
                (page?.let { "&pageToken=" + urlEncode(it) } ?: "")).text)
            val a = o.optJSONArray("files")
            for (i in 0 until (a?.length() ?: 0)) {
                val f = a!!.getJSONObject(i)
                files += RemoteFile(f.getString("id"), f.getString("name"), Instant.parse(f.getString("modifiedTime")).toEpochMilli())
            }
            page = o.optString("nextPageToken").ifEmpty { null }
        } while (page != null)
        byName = files.associateByTo(HashMap()) { it.name }
        return files
    }

    override fun read(f: RemoteFile): ByteArray = call("GET", "$base/drive/v3/files/${f.id}?alt=media").body

    /** Writes over the file named [name], or makes it in the app data folder when there is none. */
    override fun write(name: String, data: ByteArray) {
        val had = (byName ?: list().let { byName!! })[name]
        if (had != null) {
            // HttpURLConnection can't send PATCH; Google takes the method from this header.
            call("POST", "$base/upload/drive/v3/files/${had.id}?uploadType=media", data,
                mapOf("X-HTTP-Method-Override" to "PATCH", "Content-Type" to "application/octet-stream"))
            return
        }
        val boundary = "part" + randomHex(16)
        val meta = JSONObject().put("name", name).put("parents", listOf("appDataFolder"))
        val body = ("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n" +
            "--$boundary\r\nContent-Type: application/octet-stream\r\n\r\n").encodeToByteArray() + data +
            "\r\n--$boundary--\r\n".encodeToByteArray()
        val f = JSONObject(call("POST", "$base/upload/drive/v3/files?uploadType=multipart&fields=id,name,modifiedTime", body,
            mapOf("Content-Type" to "multipart/related; boundary=$boundary")).text)
        byName!![name] = RemoteFile(f.getString("id"), name, Instant.parse(f.getString("modifiedTime")).toEpochMilli())
    }

    override fun delete(f: RemoteFile) {
        call("DELETE", "$base/drive/v3/files/${f.id}")
        byName?.remove(f.name)
    }

    /** The e-mail address of the Google account signed in with. */
    suspend fun email(): String = withContext(Dispatchers.IO) {
        JSONObject(call("GET", "$base/drive/v3/about?fields=" + urlEncode("user(emailAddress)")).text)
            .getJSONObject("user").getString("emailAddress")
    }

    private fun call(method: String, url: String, body: ByteArray? = null, headers: Map<String, String> = emptyMap()): HttpResult {
        val r = httpRequest(url, method, headers + ("Authorization" to "Bearer $token"), body, readTimeoutMs = 60_000)
        if (r.status == 401) throw DriveAuthException("Google Drive refused the sign-in")
        if (r.status !in 200..299) throw IOException("Google Drive answered ${r.status}")
        return r
    }

    companion object {
        const val BASE = "https://www.googleapis.com"
    }
}
