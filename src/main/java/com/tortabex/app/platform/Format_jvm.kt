package com.tortabex.app.platform

import com.tortabex.app.ui.Lang
import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Locale-aware platform formatters (JVM only).

/** The locale to format in: the computer's own for English, else the app's language. */
private fun locale(): Locale = if (Lang.code == "en") Locale.getDefault() else Locale.forLanguageTag(Lang.code)

/**
 * A date, from millis since the epoch.
 */
fun formatDate(millis: Long): String =
    DateFormat
        .getDateInstance(
            DateFormat.MEDIUM,
            // The language the app shows, not just the computer's own.
            locale(),
        ).format(Date(millis))

/**
 * A time of day, from millis since the epoch.
 */
fun formatTime(millis: Long): String =
    DateFormat
        .getTimeInstance(
            DateFormat.SHORT,
            locale(),
        ).format(Date(millis))
