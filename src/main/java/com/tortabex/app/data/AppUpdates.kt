@file:JvmName("AppUpdatesKt")

package com.tortabex.app.data

import com.tortabex.app.AppConfig
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.httpRequest

/** Where to get newer builds, and whether a fetched version is actually newer. */
object AppUpdates {
    /**
     * Fetched with no-cache so a new release shows up at once. Any failure, such as no network, a
     * non-200 reply or a missing "apk" key, yields null.
     */
    const val LATEST = "https://bible-app.example/download/latest.json"
    const val DOWNLOAD_PAGE = "https://bible-app.example/#download"
    const val APP_STORE_ID = "YOUR_APP_STORE_ID"
    const val APP_STORE_PAGE = "https://apps.apple.com/app/id$APP_STORE_ID"
    const val PLAY_PAGE = "https://play.google.com/store/apps/details?id=YOUR_PLAY_APP_ID"

    /** True when [a] is a strictly higher version than [b]. */
    fun newer(a: String, b: String): Boolean {
        // Segments that are not whole numbers count as 0, so "1.2-beta" compares as 1.0.
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        val x = parts(a); val y = parts(b)
        // Missing trailing segments count as 0, so "1.2" equals "1.2.0". "1.10" beats "1.9"
        // because 10 > 9.
        for (i in 0 until maxOf(x.size, y.size)) {
            val xi = x.getOrElse(i) { 0 }; val yi = y.getOrElse(i) { 0 }
            if (xi != yi) return xi > yi
        }
        // Equal versions are not newer.
        return false
    }

    /** The sideload build the website currently serves, from its latest.json. */
    fun websiteApk(): String? = try {
        val r = httpRequest(System.getProperty("updates.latest") ?: LATEST, headers = mapOf("Cache-Control" to "no-cache")) // the property points it at a stand-in
        if (r.status != 200) null
        else JSONObject(r.text).getJSONObject("apk").getString("version")
    } catch (e: Throwable) { null }

    /** The version currently on the App Store, or null when it can't be fetched. */
    fun appStore(): String? = try {
        val r = httpRequest("https://itunes.apple.com/lookup?id=$APP_STORE_ID",
            headers = mapOf("Cache-Control" to "no-cache"))
        // Reads only the first lookup result. An empty results array throws and so gives null.
        if (r.status != 200) null
        else JSONObject(r.text).getJSONArray("results").getJSONObject(0).getString("version")
    } catch (e: Throwable) { null }

    /**
     * Where to rate this copy in its store. Null when it wasn't installed from a store.
     */
    fun storePage(source: InstalledFrom): String? = when (source) {
        InstalledFrom.PLAY -> PLAY_PAGE
        InstalledFrom.APP_STORE -> "$APP_STORE_PAGE?action=write-review"
        else -> null
    }
}

/** Where this copy's rating goes, on stores that have one. */
fun storePageOrNull(): String? = AppUpdates.storePage(AppConfig.source)
