package com.tortabex.app.platform

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey
import java.time.DayOfWeek
import java.time.Month
import kotlinx.datetime.LocalDate
import kotlin.math.roundToLong

/**
 * Value formatting helpers for decimals, day/month names and short dates.
 */

/** A decimal number to a fixed number of decimal places. */
fun formatDecimal(x: Double, places: Int): String {
    // With places 0 the scale is 1 and no point is added; above 18 places the scale overflows
    // Long.
    // 10^places
    var scale = 1L; repeat(places) { scale *= 10 }
    val n = (kotlin.math.abs(x) * scale).roundToLong()
    val whole = n / scale
    // Example: 1.05 with 2 places gives n=105, so 105 % 100 = 5 pads to "05".
    val frac = (n % scale).toString().padStart(places, '0')
    // The sign is dropped when the value rounds to zero: (-0.004, 2) gives "0.00". (3.14159, 2):
    // n=314, whole 3, frac "14", so "3.14".
    return (if (x < 0 && n != 0L) "-" else "") + whole + (if (places > 0) ".$frac" else "")
}

// The day and month names as translation keys, so a translator translates the
// names in the reader's own language.
private val WEEKDAYS = listOf(
    trKey("Monday"), trKey("Tuesday"), trKey("Wednesday"), trKey("Thursday"),
    trKey("Friday"), trKey("Saturday"), trKey("Sunday"))
private val WEEKDAYS_SHORT = listOf(
    trKey("Mon"), trKey("Tue"), trKey("Wed"), trKey("Thu"),
    trKey("Fri"), trKey("Sat"), trKey("Sun"))
private val WEEKDAYS_NARROW = listOf(
    trKey("M (Monday)"), trKey("T (Tuesday)"), trKey("W (Wednesday)"),
    trKey("T (Thursday)"), trKey("F (Friday)"), trKey("S (Saturday)"), trKey("S (Sunday)"))
/**
 * "May (short)" keeps this key apart from the full month name; the bracket is cut after
 * translation.
 */
private val MONTHS_SHORT = listOf(
    trKey("Jan"), trKey("Feb"), trKey("Mar"), trKey("Apr"), trKey("May (short)"),
    trKey("Jun"), trKey("Jul"), trKey("Aug"), trKey("Sep"), trKey("Oct"), trKey("Nov"), trKey("Dec"))

// The narrow keys carry the full name in brackets so that identical letters stay
// distinct keys; the bracketed part is cut off after translation.
/** A weekday's one-letter name — "M (Monday)" in English, for a line that is narrow. */
fun DayOfWeek.narrowName(): String = tr(WEEKDAYS_NARROW[ordinal]).substringBefore(" (")

/** The full name of a weekday, in the reader's own language. */
fun DayOfWeek.fullName(): String = tr(WEEKDAYS[ordinal])

/** The short name of a weekday, in the reader's own language. */
fun DayOfWeek.shortName(): String = tr(WEEKDAYS_SHORT[ordinal])

/** The short name of a month, in the reader's own language. */
fun Month.shortName(): String = tr(MONTHS_SHORT[ordinal]).substringBefore(" (")

/** "Sun 12 Jan" in English. */
fun LocalDate.dayAndMonth(withWeekday: Boolean = true): String =
    (if (withWeekday) "${dayOfWeek.shortName()} " else "") +
        "$dayOfMonth ${month.shortName()}"
