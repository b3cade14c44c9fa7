package com.tortabex.app.ui

import com.tortabex.app.AppConfig
import com.tortabex.app.data.AppUpdates
import com.tortabex.app.data.InstalledFrom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks for a newer version where the app was installed from, stamps
 *  the time of the check and shows the result. */
internal suspend fun StudyViewModel.runVersionCheck(source: InstalledFrom, now: Long) {
    // Play's hook runs on the caller's dispatcher, while the other two lookups move to IO.
    val found = when (source) {
        InstalledFrom.APP_STORE -> withContext(Dispatchers.IO) { AppUpdates.appStore() }
        // Play reports a boolean: true gives "", anything else (false, missing hook, failure) null
        InstalledFrom.PLAY -> AppConfig.playUpdate?.let { runCatching { it() }.getOrNull() }?.let { if (it) "" else null }
        else -> withContext(Dispatchers.IO) { AppUpdates.websiteApk() }
    }
    // The time is stamped whether or not an update was found, so the next check counts from now.
    prefs.edit { putLong("versionChecked", now) }
    showNewVersion(found, now)
}
