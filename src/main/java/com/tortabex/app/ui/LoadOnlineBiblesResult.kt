package com.tortabex.app.ui

import com.tortabex.app.data.YouVersion

/** Loads the online-download catalog (a failed Result on error rather than throwing). */
internal suspend fun loadOnlineBiblesResult(): Result<List<YouVersion.Info>> = runCatching { YouVersion.bibles() }
