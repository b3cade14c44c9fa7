/*
 * Formats the time at relative to now by delegating to simpleRelativeTime.
 */
package com.tortabex.app.platform

fun relativeTime(at: Long, now: Long): String = simpleRelativeTime(at, now)
