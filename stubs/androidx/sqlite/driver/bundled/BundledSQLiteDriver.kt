/*
 * Stand-in for androidx.sqlite's bundled driver (not served by the registries here),
 * opening databases through the SQLite JDBC driver. See ../../SQLite.kt.
 */
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteOpenMode

class BundledSQLiteDriver {
    /** [flags] are SQLite's open flags: READONLY 1, READWRITE 2, CREATE 4, FULLMUTEX 0x10000. */
    fun open(fileName: String, flags: Int): SQLiteConnection {
        val config = SQLiteConfig()
        // The default mode creates missing files; only the flags asked for are kept.
        SQLiteOpenMode.values().forEach { config.resetOpenMode(it) }
        SQLiteOpenMode.values().filter { flags and it.flag != 0 }.forEach { config.setOpenMode(it) }
        return SQLiteConnection(config.createConnection("jdbc:sqlite:$fileName"))
    }
}
