package com.tortabex.app.ui

import androidx.lifecycle.viewModelScope
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.model.CrossRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How many days a chapter read online is kept before it is let go, to be fetched afresh. */
const val ONLINE_KEEP_DAYS = 30

/**
 * What the view model is told of the chapters of online versions: one that came is taken as
 * [OnlineEventsListener] takes it (its problem forgotten, what shows it read again), one that
 * could not be had goes through [reportOnlineFailure].
 */
internal class OnlineChapterEvents(private val vm: StudyViewModel) : BibleRepository.OnlineEvents {
    private val older = OnlineEventsListener(vm)

    override fun arrived(code: String, book: Int, chapter: Int) {
        vm.forgetStarts(code, book, chapter)
        older.arrived(code, book, chapter)
    }

    override fun failed(code: String, book: Int, chapter: Int, error: Exception) {
        vm.viewModelScope.launch(Dispatchers.Main) { vm.reportOnlineFailure(code, error, book, chapter) }
    }
}

/**
 * Fetches in the background the chapters of the online version [code] that the cross references
 * [refs] point to and that are not here yet, at most 40 at a time and each asked for once, so their
 * previews read in [code]; they are read again when the chapters have come.
 */
internal fun StudyViewModel.fetchCrossRefChapters(code: String, refs: List<CrossRef>) {
    val impl = text(code).online ?: return
    val batch = missingCrossRefs(refs, impl).filter { (b, c) -> cardFetches.add("$code $b $c") }
    if (batch.isEmpty()) return
    viewModelScope.launch(Dispatchers.IO) {
        val all = fetchAll(batch, impl)
        withContext(Dispatchers.Main) {
            if (!all) onlineFailed = true
            onlineArrivals++
        }
    }
}
