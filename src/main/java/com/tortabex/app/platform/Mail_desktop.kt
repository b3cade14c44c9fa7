package com.tortabex.app.platform

import java.awt.Desktop
import java.net.URI

/** Opens a `mailto:` [uri] in the system's mail program; false when there is none to open it. */
fun openMail(uri: String): Boolean {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) return false
    return runCatching { Desktop.getDesktop().mail(URI(uri)) }.isSuccess
}
