package com.tortabex.app.platform

import java.util.Locale

// platform specific functions

fun nowMillis(): Long = System.currentTimeMillis()

// Milliseconds since an arbitrary fixed origin, never the wall clock — for
// measuring durations (a frame's delta). nowMillis() can step backwards with
// the device clock and would hand a negative delta downstream.
// A monotonic clock exists on the JVM, so a backwards system-clock jump can't
// hand a negative frame delta downstream.
fun uptimeMillis(): Long = System.nanoTime() / 1_000_000

// Language tag of the device's locale.
fun deviceLanguage(): String {
    val locale = Locale.getDefault()
    // Only Chinese gets a script tag; other locales keep the bare language, or "en" when it's
    // empty.
    return if (locale.language == "zh") chineseTag(locale.toLanguageTag())
    else locale.language.ifEmpty { "en" }
}
