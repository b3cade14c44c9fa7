/*
 * Sums expire(days) over every online Bible; a call that throws counts as zero, and an empty list
 * gives zero.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.OnlineBible

fun StudyViewModel.countDroppedOnlineBibles(all: List<OnlineBible>, days: Int): Int =
    all.sumOf { runCatching { it.expire(days) }.getOrDefault(0) }
