package com.tortabex.app.platform

import java.text.DateFormat
import java.util.Date

// Locale-aware platform formatters (JVM only).

/** Medium date + short time for an epoch-ms instant. */
fun formatDate(millis: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))
/**
 * Uses the JVM default locale and time zone at each call.
 */
fun formatTime(millis: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis))
