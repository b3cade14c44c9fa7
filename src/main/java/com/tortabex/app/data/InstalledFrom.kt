package com.tortabex.app.data

/** Where the app was installed from. */
enum class InstalledFrom { NONE, PLAY, APP_STORE, WEBSITE }
