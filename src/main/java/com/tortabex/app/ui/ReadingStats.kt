package com.tortabex.app.ui

import com.tortabex.app.platform.today
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/** What the reading clock has recorded, as the statistics show it. */
class ReadingStats(
    /** Days with any reading. */
    val days: Int,
    val seconds: Int,
    /** Days in a row up to today (or up to yesterday, while today has none yet). */
    val streak: Int,
    /** The longest run of days in a row. */
    val bestStreak: Int,
    /** The books read in, most time first. */
    val books: List<BookReading>,
    val achievements: List<Achievement>,
)

/** The reading statistics and achievements, from the days, books and chapters of the reading clock; [now] is today's date. */
internal fun StudyViewModel.readingStats(now: String = today()): ReadingStats {
    val days = user.readingDays().filter { it.second > 0 }.map { LocalDate.parse(it.first) }.sorted()
    val seconds = user.bookSeconds()
    val read = user.readChapters()
    val books = seconds.keys.filter { it in 1..66 }.map { b ->
        BookReading(b, bookTitle(b), read.count { it / 1000 == b }, bible.book(b).chapters, seconds.getValue(b))
    }.sortedByDescending { it.seconds }
    // Runs of consecutive days, in date order.
    val runs = mutableListOf<Pair<LocalDate, Int>>()
    for (d in days) {
        val last = runs.lastOrNull()
        if (last != null && last.first == d.minus(DatePeriod(days = 1))) runs[runs.lastIndex] = d to last.second + 1
        else runs += d to 1
    }
    val day = LocalDate.parse(now)
    val streak = runs.lastOrNull()?.takeIf { it.first == day || it.first == day.minus(DatePeriod(days = 1)) }?.second ?: 0
    val best = runs.maxOfOrNull { it.second } ?: 0
    val count = readingDaysCount()
    val total = seconds.values.sum()
    val achievements = listOf(
        Achievement("first-day", tr("First step"), tr("Read on one day"), count, 1),
        Achievement("week", tr("Seven days"), tr("Read on 7 different days"), count, 7),
        Achievement("streak", tr("A week in a row"), tr("Read 7 days in a row"), best, 7),
        Achievement("month", tr("Thirty days"), tr("Read on 30 different days"), count, 30),
        Achievement("chapters", tr("A hundred chapters"), tr("Read 100 different chapters"), read.size, 100),
        Achievement("book", tr("A whole book"), tr("Read every chapter of a book"), books.count { it.chaptersRead >= it.chapters }, 1),
        Achievement("hours", tr("Ten hours"), tr("Spend 10 hours reading"), total / 60, 600),
    )
    return ReadingStats(count, total, streak, best, books, achievements)
}

/** Reading time as hours and minutes: "2 h 5 min", "45 min". */
internal fun readingTime(seconds: Int): String {
    val minutes = seconds / 60
    return if (minutes < 60) tr("{0} min", minutes) else tr("{0} h {1} min", minutes / 60, minutes % 60)
}
