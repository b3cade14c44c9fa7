package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.renameTo
import com.tortabex.app.platform.sink
import com.tortabex.app.platform.xz
import com.tortabex.app.ui.Lang
import okio.Path.Companion.toPath

object LangDbs {
    /**
     * Null results are stored too, but getOrPut treats a stored null as absent, so missing or
     * failed databases are retried on every call.
     */
    private val open = HashMap<String, SqlDb?>()
    private val lock = Any()

    /** The database at [path] from the selected language's pack, extracted on first use; null for English or when unavailable. */
    fun open(context: AppContext, path: String): SqlDb? {
        val code = Lang.code
        if (code == "en") return null
        val xz = "lang/$code/$path.xz"
        // One lock so two callers never extract the same file at once.
        return synchronized(lock) {
            val key = "$code/$path"
            open.getOrPut(key) {
                runCatching {
                    if (!Packs.hasFile(context, xz)) return@runCatching null
                    val name = path.substringAfterLast('/').removeSuffix(".db")
                    // The installed pack version is part of the file name, e.g.
                    // "strongs_de_v3.db", so a new pack extracts afresh.
                    val dbName = "${name}_${code}_v${Packs.installed(context, code) ?: 0}.db"
                    val out = context.getDatabasePath(dbName)
                    if (!out.exists()) {
                        // Drop copies extracted from other pack versions.
                        out.parent?.listFiles()
                            ?.filter { it.name.startsWith("${name}_${code}_v") && it.name != out.name }
                            ?.forEach { it.delete() }
                        // Extract to a ".part" file and rename it afterwards, so an interrupted
                        // extraction never passes the exists() check above.
                        val tmp = "$out.part".toPath()
                        xz(Packs.open(context, xz)).use { source -> tmp.sink().use { it.writeAll(source) } }
                        tmp.renameTo(out)
                    }
                    context.sql.open(out.toString(), true)
                }.getOrNull()
            }
        }
    }

    /** Pack changed: close and forget open handles (the next lookup reopens from the new file). */
    fun packChanged() = synchronized(lock) {
        // A failing close is ignored so the remaining handles still close.
        open.values.forEach { runCatching { it?.close() } }
        open.clear()
    }
}
