package com.tortabex.app.ui

// Number of reading days with a positive count; 0 when they can't be read.
internal fun StudyViewModel.readingDaysCount(): Int =
    runCatching { user.readingDays().count { it.second > 0 } }.getOrDefault(0)
