/*
 * Relays online chapter load results to the view model on the main thread. An arrival clears that
 * chapter's problem and bumps a counter. A failure records a problem and may post a throttled
 * message.
 */
package com.tortabex.app.ui

import androidx.lifecycle.viewModelScope
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.OnlineBible
import com.tortabex.app.platform.nowMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OnlineEventsListener(private val viewModel: StudyViewModel) :
    BibleRepository.OnlineEvents {
    override fun arrived(code: String, book: Int, chapter: Int) {
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            viewModel.onlineProblems.remove("$code $book $chapter")
            viewModel.onlineArrivals += 1
        }
    }

    override fun failed(code: String, book: Int, chapter: Int, error: Exception) {
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            // Set even when no message follows, so the failure is always recorded.
            viewModel.onlineFailed = true
            val why = OnlineBible.problem(code, error)
            viewModel.onlineProblems["$code $book $chapter"] = why
            // No message when a panel already shows this chapter.
            if (viewModel.panels.any { it.version == code && it.book == book && it.chapter == chapter }) {
                return@launch
            }
            // At most one warning every 30 seconds.
            val now = nowMillis()
            // With the last warning at 10_000 ms, a failure at 35_000 ms stays silent; at 40_000
            // ms the gap reaches 30_000 and a message shows.
            if (now - viewModel.lastOnlineWarning < 30_000L) {
                return@launch
            }
            viewModel.lastOnlineWarning = now
            viewModel.message =
                "Couldn't load $code ${viewModel.bible.book(book).name} $chapter. $why"
        }
    }
}
