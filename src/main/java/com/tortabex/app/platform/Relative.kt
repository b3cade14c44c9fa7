package com.tortabex.app.platform

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trn

/**
 * How long ago [at] happened, as one word or two — "Just now", "3 minutes ago",
 * "Yesterday" — or, for anything older than that, the full date.
 */
fun simpleRelativeTime(at: Long, now: Long): String {
    // Integer division floors: 59 seconds is 0, so "Just now", as is any future time.
    val minutes = (now - at) / 60000
    return when {
        minutes < 1 -> tr("Just now")
        minutes < 60 -> trn(minutes.toInt(), "{0} minute ago", "{0} minutes ago", minutes)
        // Also floors: 119 minutes reads "1 hour ago".
        minutes < 24 * 60 -> trn((minutes / 60).toInt(), "{0} hour ago", "{0} hours ago", minutes / 60)
        // Counts 24–48 hours back, not the calendar day before.
        minutes < 2 * 24 * 60 -> tr("Yesterday")
        else -> formatDate(at)
    }
}
