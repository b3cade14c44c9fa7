package com.tortabex.app.ui

/** Byte progress from the transport's callback. Ignored once the run
 *  for [id] is gone. */
internal fun StudyViewModel.recordPackProgress(id: String, got: Long, total: Long) {
    // Total is floored at 1; 50 of 200 gives 0.25.
    if (id in packRuns) packProgress[id] = got.toFloat() / total.coerceAtLeast(1L)
}
