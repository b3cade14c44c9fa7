package com.tortabex.app.ui

/** Expire the current online session. */
internal fun StudyViewModel.expireOnlineTask() = expireOnline()
