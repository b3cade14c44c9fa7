/*
 * Deletes cached online text for one version or all of them on the IO dispatcher, then forgets
 * matching card fetches and bumps onlineArrivals before setting the message.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the downloaded text of online versions; [code] null clears
 *  every online version. */
internal suspend fun StudyViewModel.clearOnlineCacheNow(code: String?) {
    val files = BibleRepository.ALL
        .filter { it.online > 0 && (code == null || it.code == code) }
        .mapNotNull { text(it.code).online }
    withContext(Dispatchers.IO) { deleteOnlineBibles(files) }
    // The trailing space keeps code "KJ" from clearing keys that start with "KJV ".
    if (code == null) cardFetches.clear() else cardFetches.removeAll { it.startsWith("$code ") }
    onlineArrivals++
    message = (if (code == null) tr("Downloaded Bible text cleared.")
        else tr("Downloaded {0} text cleared.", code)) +
        tr(" Chapters download again as you read them.")
}
