package com.tortabex.app.data

/** Nguồn đã cài ứng dụng. */
enum class InstalledFrom { NONE, PLAY, APP_STORE, WEBSITE }
