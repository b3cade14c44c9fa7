package com.tortabex.app.platform

import java.util.Locale

actual fun nowMillis(): Long = System.currentTimeMillis()

// A monotonic clock exists on the JVM, so a backwards system-clock jump can't
// hand a negative frame delta downstream.
actual fun uptimeMillis(): Long = System.nanoTime() / 1_000_000

actual fun deviceLanguage(): String {
    val locale = Locale.getDefault()
    // Only Chinese gets a script tag; other locales keep the bare language, or "en" when it's
    // empty.
    return if (locale.language == "zh") chineseTag(locale.toLanguageTag())
    else locale.language.ifEmpty { "en" }
}
