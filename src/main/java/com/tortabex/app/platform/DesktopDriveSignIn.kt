package com.tortabex.app.platform

import com.tortabex.app.AppConfig
import com.tortabex.app.ui.tr
import java.awt.Desktop
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop Drive sign-in with a desktop OAuth client: we listen for the code on a throwaway
 * loopback port and hand off through the system browser; later calls refresh the token instead
 * of asking again. When the client isn't configured we say so rather than opening a browser.
 */
class DesktopDriveSignIn(prefs: Prefs) : DriveSignIn {

    // The property points the token address at a stand-in.
    private val oauth = GoogleOAuth(
        AppConfig.googleDesktopId,
        AppConfig.googleDesktopSecret,
        prefs,
        System.getProperty("google.token") ?: GoogleOAuth.TOKEN_URL,
    )

    /** Opens the sign-in page: in the system browser, or with `xdg-open` where AWT can't browse (Linux without GNOME). */
    internal var openBrowser: (GoogleOAuth.Pending) -> Unit = { pending ->
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(pending.url))
        } else {
            ProcessBuilder("xdg-open", pending.url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }
    }

    /**
     * Keeps the token refresh off the caller's thread.
     */
    override suspend fun authorize(): DriveSignIn.Result = withContext(Dispatchers.IO) {
        // When oauth isn't configured, this fails without attempting a refresh.
        if (!oauth.configured) DriveSignIn.Result.Failed(
            tr("sync with Google Drive isn't set up for computers in this version")
        )
        else oauth.refresh(this@DesktopDriveSignIn)
    }

    /**
     * Any non-String data yields null.
     */
    override fun tokenFrom(data: Any?) = data as? String

    override fun signOut() = oauth.signOut()

    // Waits up to five minutes for the browser to redirect back, then
    // finishes the exchange with the redirect's query string.
    /** The interactive grant through the system browser (blocking). */
    fun signInInBrowser(): String? = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        server.soTimeout = 300_000
        // Port 0 lets the OS pick a free port. The loopback-only socket with backlog 1 serves one
        // local redirect, and the redirect URI carries that port.
        val pending = oauth.start("http://127.0.0.1:${server.localPort}")
        openBrowser(pending)
        // accept throws once soTimeout passes, so a redirect that never arrives ends sign-in with
        // an exception.
        val query = server.accept().use { socket ->
            val line = socket.getInputStream().bufferedReader().readLine().orEmpty()
            val page = "<html><body style='font-family:sans-serif'>" +
                "<h2>Ink &amp; Word</h2><p>You can close this window and go back to the app.</p></body></html>"
            socket.getOutputStream().write(
                (
                    "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: text/html; charset=utf-8\r\n" +
                        "Connection: close\r\n\r\n" + page
                    ).toByteArray()
            )
            // The request line looks like "GET /?a=1&b=2 HTTP/1.1", giving "a=1&b=2". It is ""
            // when there's no '?'.
            line.substringAfter('?', "").substringBefore(' ')
        }
        oauth.finish(pending, query)
    }
}
