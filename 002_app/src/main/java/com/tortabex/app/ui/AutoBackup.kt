package com.tortabex.app.ui

/** How often a backup is written automatically; [days] is the interval, 0 for never. */
enum class AutoBackup(val label: String, val days: Int) {
    /**
     * A zero interval means never, not a backup every zero days.
     */
    OFF("Off", 0),
    DAILY("Daily", 1),
    WEEKLY("Weekly", 7),
}
