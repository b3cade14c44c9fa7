package com.tortabex.app.desktop

/** Version + embedded API keys. */
object BuildInfo {
    /**
     * Being const, these values are inlined where used, so changed values need dependents
     * recompiled.
     */
    const val VERSION_CODE = 204
    const val VERSION_NAME = "2.98.4"

    const val YOUVERSION_KEY   = "YOUR_YOUVERSION_KEY"
    const val ESV_KEY          = "YOUR_ESV_KEY"
    const val NLT_KEY          = "YOUR_NLT_KEY"
    const val API_BIBLE_KEY    = "YOUR_API_BIBLE_KEY"

    // Google desktop OAuth client; empty here.
    const val GOOGLE_DESKTOP_ID     = ""
    const val GOOGLE_DESKTOP_SECRET = ""
}
