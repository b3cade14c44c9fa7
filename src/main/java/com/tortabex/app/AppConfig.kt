/*
 * Holds mutable settings shared across the process: version, service keys, sign-in client ids,
 * feature flags, install source and optional callbacks; each starts empty, zero, false or null
 * until code assigns it.
 */
package com.tortabex.app

import com.tortabex.app.data.InstalledFrom

/** The platform this build runs on, as usage statistics name it. */
val platformName = "desktop"

object AppConfig {
	var versionName = ""
	var versionCode = 0

	var youVersionKey = ""
	var esvKey = ""
	var nltKey = ""
	var apiBibleKey = ""

	var googleDesktopId = ""
	var googleDesktopSecret = ""
	var googleIosId = ""

	var usageStats = false
	var packUpdates = false

	var source = InstalledFrom.NONE
	var playUpdate: (suspend () -> Boolean)? = null
	var startPlayUpdate: ((() -> Unit) -> Unit)? = null
	var finishPlayUpdate: (() -> Unit)? = null
	var askForRating: (() -> Unit)? = null
}
