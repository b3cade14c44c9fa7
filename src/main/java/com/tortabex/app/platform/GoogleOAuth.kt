package com.tortabex.app.platform

import kotlin.io.encoding.Base64
import okio.Buffer
import okio.ByteString.Companion.toByteString

/**
 * The "I am not a service" half of Google sign-in: hand the user's browser
 * Google's sign-in page, take the code Google bounces back, trade it for a
 * refresh token, and from then on mint access tokens with no ceremony at all.
 *
 * It grants only `drive.appdata`, Google's own "this thing's private desk"
 * scope: it cannot see — let alone delete — a file the user pressed Share on.
 *
 * A desk has no safe place for a client secret, so the grant is PKCE: the
 * authorization code is useless to anything but the holder of its one-time
 * verifier. (The token request carries a client secret only when one was typed in.)
 */
class GoogleOAuth(
    private val clientId: String,
    private val clientSecret: String,
    private val prefs: Prefs,
    private val tokenUrl: String = TOKEN_URL,
) {
    val configured: Boolean get() = clientId.isNotBlank()

    /**
     * A sign-in that has left the user's hands: the URL to open, and what is
     * needed to trade the result for a token once the redirect comes back.
     */
    class Pending(val url: String, val redirect: String, internal val verifier: String, internal val state: String)

    /** Trade the stored refresh token for a fresh access token. */
    fun refresh(signInRequest: Any): DriveSignIn.Result {
        val refresh = prefs.getString(KEY, null) ?: return DriveSignIn.Result.NeedsSignIn(signInRequest)
        val r = token("grant_type=refresh_token&refresh_token=${urlEncode(refresh)}")
        return if (r.status == 200) {
            DriveSignIn.Result.Token(JSONObject(r.text).getString("access_token"))
        } else if (r.status in 400..401) {
            // The grant was revoked: forget it so the reconnect path appears.
            prefs.edit { remove(KEY) }
            DriveSignIn.Result.NeedsSignIn(signInRequest)
        } else {
            // Other statuses keep the stored token, so a later refresh can still succeed.
            DriveSignIn.Result.Failed("Google answered ${r.status}")
        }
    }

    /** Build the sign-in page URL. [redirect] is where the browser bounces back. */
    fun start(redirect: String): Pending {
        // 48 random bytes give a 64-character unpadded base64url verifier, inside the 43 to 128
        // characters PKCE allows.
        val verifier = Base64.UrlSafe.encode(secureRandomBytes(48)).trimEnd('=')
        // The S256 challenge is the unpadded base64url SHA-256 of the verifier's ASCII text, so
        // only the verifier kept in Pending can redeem the code.
        val challenge = Base64.UrlSafe.encode(verifier.encodeToByteArray().toByteString().sha256().toByteArray()).trimEnd('=')
        // 16 random bytes give a 32-character hex state, which finish compares against the
        // redirect.
        val state = secureRandomBytes(16).toByteString().hex()
        val url = buildString {
            append("${System.getProperty("google.auth") ?: AUTH_URL}?response_type=code&client_id=${urlEncode(clientId)}") // the property points it at a stand-in
            append("&redirect_uri=${urlEncode(redirect)}&scope=${urlEncode("https://www.googleapis.com/auth/drive.appdata")}")
            append("&code_challenge=$challenge&code_challenge_method=S256")
            // offline access plus a forced consent screen asks Google for a refresh token on every
            // sign-in, not only the first.
            append("&state=$state&access_type=offline&prompt=consent")
        }
        return Pending(url, redirect, verifier, state)
    }

    /** Whatever came back: trade it for a token. The refresh token lands in [prefs] for good. */
    fun finish(p: Pending, query: String): String? {
        // A pair without '=' maps to an empty value, and a repeated key keeps its last value.
        val q = query.split('&').associate { it.substringBefore('=') to urlDecode(it.substringAfter('=', "")) }
        val code = q["code"] ?: return null // the user said no
        if (q["state"] != p.state) return null // a stranger's redirect
        val r = token("grant_type=authorization_code&code=${urlEncode(code)}" +
            "&code_verifier=${p.verifier}&redirect_uri=${urlEncode(p.redirect)}")
        if (r.status != 200) return null
        val o = JSONObject(r.text)
        // A response without a refresh token leaves the stored one untouched.
        o.optString("refresh_token").takeIf { it.isNotEmpty() }?.let { prefs.edit(commit = true) { putString(KEY, it) } }
        return o.optString("access_token").takeIf { it.isNotEmpty() }
    }

    /** Forgets the stored refresh token: the next [refresh] asks for a sign-in. */
    fun signOut() = prefs.edit(commit = true) { remove(KEY) }

    private fun token(form: String): HttpResult {
        val headers = mapOf("Content-Type" to "application/x-www-form-urlencoded")
        // client_id goes on every token request, whether it is a code exchange or a refresh.
        val body = (form + "&client_id=${urlEncode(clientId)}" +
            (if (clientSecret.isEmpty()) "" else "&client_secret=${urlEncode(clientSecret)}"))
            .encodeToByteArray()
        return httpRequest(tokenUrl, "POST", headers, body)
    }

    companion object {
        const val AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth"
        const val TOKEN_URL = "https://oauth2.googleapis.com/token"

        /** Prefs key of the stored refresh token. */
        private const val KEY = "refresh"

        fun urlDecode(s: String): String {
            val out = Buffer()
            var i = 0
            while (i < s.length) {
                when {
                    s[i] == '+' -> { out.writeByte(' '.code); i++ }
                    // Escapes are gathered as raw bytes so "%C3%A9" decodes to one character; a
                    // '%' without two following characters is kept literally.
                    s[i] == '%' && i + 2 <= s.lastIndex -> { out.writeByte(s.substring(i + 1, i + 3).toInt(16)); i += 3 }
                    else -> { out.writeUtf8(s[i].toString()); i++ }
                }
            }
            return out.readUtf8()
        }
    }
}
