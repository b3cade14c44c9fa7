package com.tortabex.app.ui

/** Retry the online session. */
internal fun StudyViewModel.retryOnlineTask() = retryOnline()
