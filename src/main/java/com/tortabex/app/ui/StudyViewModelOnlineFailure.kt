package com.tortabex.app.ui

import com.tortabex.app.data.ApiBible
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.OnlineBible
import com.tortabex.app.data.YouVersion
import com.tortabex.app.platform.nowMillis

// The online version would not load. Record the failure and the reason for this chapter.
internal fun StudyViewModel.reportOnlineFailure(code: String, error: Exception, book: Int, chapter: Int) {
    onlineFailed = true
    val why = OnlineBible.problem(code, error)
    onlineProblems["$code $book $chapter"] = why

    // Panels showing this version at this chapter.
    val shownIn = (panels.indices).filter {
        panels[it].version == code && panels[it].book == book && panels[it].chapter == chapter
    }

    // An api.bible version that failed for a reason other than a 404: switch the affected
    // panels to the last offline version and say so.
    val fromApiBible = BibleRepository.ALL.firstOrNull { it.code == code }?.online
        ?.let(ApiBible::isApiBible) == true
    // A 404 gets no fallback; the panels keep this version and only the problem is recorded.
    val serverSaidNo = error is YouVersion.HttpException && error.status == 404
    if (fromApiBible && !serverSaidNo && shownIn.isNotEmpty()) {
        val offline = lastOfflineVersion
        for (p in shownIn) {
            setVersion(p, offline)
            goTo(p, book, chapter, 1, false)
        }
        message = tr("Showing the {0}, which is on this device: {1}", offline, why)
        return
    }

    // When a panel shows this chapter, the failure is recorded without a message.
    if (shownIn.isNotEmpty()) return

    // No panel shows it: warn, at most once every 30 seconds.
    val now = nowMillis()
    // Example: a failure 12 seconds after the last warning stays silent; one 31 seconds after
    // shows and restarts the wait.
    if (now - lastOnlineWarning < 30_000) return
    lastOnlineWarning = now
    message = tr("Couldn't load {0} {1} {2}. {3}", code, bookTitle(book), chapter, why)
}
