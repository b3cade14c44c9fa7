package com.tortabex.app.platform

import okio.Path

/**
 * Handles to the platform locations: the private internal store (databases, prefs),
 * the cache and an external files directory.
 */
interface AppContext {
    val filesDir: Path
    val cacheDir: Path
    val externalFilesDir: Path
    /** Path where the named database file lives. */
    fun getDatabasePath(name: String): Path
    /** Bundled read-only assets. */
    val assets: Assets
    /**
     * Returns the preferences store registered under the given name.
     */
    fun prefs(name: String): com.tortabex.app.platform.Prefs
    /** The SQL driver shared by the process. */
    val sql: com.tortabex.app.platform.SqlDriver
}
