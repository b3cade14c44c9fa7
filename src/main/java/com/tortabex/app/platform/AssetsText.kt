package com.tortabex.app.platform

import okio.buffer

/**
 * Reads the whole asset as UTF-8 and closes the source, even if reading fails.
 */
fun Assets.readText(path: String): String =
    open(path).buffer().use { it.readUtf8() }

/** Lines of a bundled text asset, in order (trailing empty line dropped). */
fun Assets.lineSequence(path: String): Sequence<String> =
    readText(path).lines().let { if (it.lastOrNull() == "") it.dropLast(1) else it }.asSequence()
