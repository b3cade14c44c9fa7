package com.tortabex.app.data

/**
 * Decides when to ask for a rating: after at least DAYS since first use and READ_DAYS days of
 * reading, not again for a version already asked about, and at most once every GAP_DAYS.
 */
object RatePrompt {
    const val DAYS = 7          // days since first use before the first ask
    const val READ_DAYS = 5     // reading days required
    const val GAP_DAYS = 120    // minimum gap between asks, about four months

    /**
     * Milliseconds per day, 86,400,000. As a Long, GAP_DAYS * DAY = 10,368,000,000 does not
     * overflow.
     */
    private const val DAY = 24L * 60 * 60 * 1000

    /**
     * A firstUse of 0 means never due. A lastAsked of 0 means never asked, which skips the gap.
     */
    fun due(firstUse: Long, readDays: Int, lastAsked: Long, askedVersion: String, version: String, now: Long): Boolean =
        firstUse > 0 && now - firstUse >= DAYS * DAY && readDays >= READ_DAYS &&
            askedVersion != version && (lastAsked == 0L || now - lastAsked >= GAP_DAYS * DAY)
}
