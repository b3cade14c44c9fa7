/*
 * Roots all app storage in one home folder chosen by operating system, creating the files and
 * cache folders at construction and handing out database paths, per-name settings stores and a
 * lazily built SQL driver.
 */
package com.tortabex.app.platform

import java.io.File
import java.util.HashMap

import okio.Path
import okio.Path.Companion.toPath

/** Desktop [AppContext]: one home folder under the per-user application data dir. */
class DesktopAppContext(val home: Path = defaultHome()) : AppContext {
    override val filesDir: Path = home.resolve("files").also { fs.createDirectories(it) }
    override val cacheDir: Path = home.resolve("cache").also { fs.createDirectories(it) }
    override val externalFilesDir: Path = home
    override val assets: Assets = ResourceAssets
    private val prefs = HashMap<String, FilePrefs>()

    companion object {
        fun defaultHome(): Path {
            val os = System.getProperty("os.name").lowercase()
            // Windows uses APPDATA, or else the Roaming folder under user home; any system that is
            // not Mac uses a non-empty XDG_DATA_HOME, or else ~/.local/share.
            val dir = when {
                os.contains("win") ->
                    File(System.getenv("APPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Roaming", "Ink & Word")
                os.contains("mac") ->
                    File(System.getProperty("user.home"), "Library/Application Support/Ink & Word")
                else ->
                    File(System.getenv("XDG_DATA_HOME")?.ifEmpty { null } ?: "${System.getProperty("user.home")}/.local/share", "ink-and-word")
            }
            return dir.absolutePath.toPath().also { fs.createDirectories(it) }
        }
    }

    override fun getDatabasePath(name: String): Path =
        home.resolve("databases").resolve(name)

    /**
     * The map is locked on itself, so concurrent callers get one FilePrefs per name, and later
     * calls reuse it.
     */
    override fun prefs(name: String): Prefs = synchronized(prefs) {
        prefs.getOrPut(name) { FilePrefs(home.resolve("settings").resolve("$name.json")) }
    }

    override val sql: SqlDriver by lazy { BundledSqlDriver() }
}
