package com.tortabex.app.ui

import com.tortabex.app.data.RatePrompt
import com.tortabex.app.data.Usage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Count the reading days on the IO dispatcher, then ask for a rating when RatePrompt says
// it is due and the home screen is showing. The time and version asked for are stored.
internal suspend fun StudyViewModel.maybeAskForRating(
    first: Long, last: Long, askedFor: String, version: String, now: Long,
    ask: () -> Unit,
) {
    // Counting reads storage, so it runs on IO; a read failure counts as 0 days.
    val days = withContext(Dispatchers.IO) { readingDaysCount() }
    if (RatePrompt.due(first, days, last, askedFor, version, now) && door == Door.HOME) {
        // Stored before ask() runs, so the prompt stays recorded even if ask throws.
        prefs.edit {
            putLong("ratingAsked", now)
            putString("ratingAskedFor", version)
        }
        Usage.event("Rating asked")
        ask()
    }
}
