package com.tortabex.app.platform

import com.tortabex.app.AppConfig

import java.awt.Desktop
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop Drive sign-in with a desktop OAuth client: we listen for the code on a throwaway
 * loopback port and hand off through the system browser; later calls refresh the token instead
 * of asking again. When the client isn't configured we say so rather than opening a browser.
 */
class DesktopDriveSignIn(prefs: Prefs) : DriveSignIn {
    private val oauth = GoogleOAuth(
        AppConfig.googleDesktopId,
        AppConfig.googleDesktopSecret,
        prefs,
    )

    /**
     * Keeps the token refresh off the caller's thread.
     */
    override suspend fun authorize(): DriveSignIn.Result = withContext(Dispatchers.IO) {
        if (!oauth.configured) {
            DriveSignIn.Result.Failed("sync with Google Drive isn't set up for computers in this version")
        } else oauth.refresh()
    }

    override fun tokenFrom(data: Any?): String? = data as? String

    /** The interactive grant through the system browser (blocking). */
    fun signInInBrowser(): String? {
        // Port 0 lets the system pick a free port; binding to loopback keeps the redirect off the
        // network.
        return ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 5 * 60_000
            val pending = oauth.start("http://127.0.0.1:${server.localPort}")
            Desktop.getDesktop().browse(URI(pending.url))
            val query = server.accept().use { sock ->
                val request = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
                sock.getOutputStream().write(
                    (
                        "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" +
                            "<html><body style='font-family:sans-serif'><h2>Ink &amp; Word</h2>" +
                            "<p>You can close this window and go back to the app.</p></body></html>"
                        ).toByteArray(Charsets.UTF_8),
                )
                // From that example this gives "code=abc&state=x"; a request with no query gives
                // "".
                request.substringAfter('?', "").substringBefore(' ')
            }
            oauth.finish(pending, query)
        }
    }
}
