package com.tortabex.app.platform

import java.time.DayOfWeek
import java.time.Month
import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Value formatting helpers for decimals, day/month names and short dates.
 */

/** Decimal formatting to a fixed number of places, e.g. `formatDecimal(25.0, 1) -> "25.0"`. */
fun formatDecimal(x: Double, places: Int): String {
    var p = 1L
    // places must be 0..18. 10^19 overflows Long, and a negative value makes padStart throw.
    repeat(places) { p *= 10 }                    // 10^places
    val n = (abs(x) * p).roundToLong()
    val whole = n / p
    // Example: 1.05 with 2 places gives n=105, so 105 % 100 = 5 pads to "05".
    val frac = (n % p).toString().padStart(places, '0')
    // The sign is added only when the rounded value is non-zero, so -0.04 with 1 place prints
    // "0.0", not "-0.0".
    return (if (x < 0 && n != 0L) "-" else "") + whole + if (places > 0) ".$frac" else ""
}

/** English day/month names derived from the enum constant names. */
fun DayOfWeek.fullName(): String = name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }
fun DayOfWeek.shortName(): String = fullName().take(3)     // e.g. "Mon"
fun DayOfWeek.narrowName(): String = fullName().take(1)    // e.g. "M"
/**
 * Locale.ROOT keeps the names in English whatever the default locale is.
 */
fun Month.shortName(): String = name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }.take(3)

/**
 * "Mon 4 May" / "4 May" (no year).
 * @param withWeekday include the weekday prefix (e.g. `"Mon"`).
 */
fun LocalDate.dayAndMonth(withWeekday: Boolean = true): String =
    (if (withWeekday) "${dayOfWeek.shortName()} " else "") +
        "$dayOfMonth ${month.shortName()}"
