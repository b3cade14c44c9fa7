/*
 * Restores a picked backup archive over the user's data and returns the reloaded layers. The file
 * is copied into the cache and unpacked into a fresh restore folder, keeping only userdata.db and
 * single-level entries under images/ and bibles/. The user database is then closed and replaced,
 * the images folder is refilled, and imported bibles are restored. Everything is marked changed
 * for sync, and any exception becomes a failed Result through runCatching.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.Sync
import com.tortabex.app.model.Layer
import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.Zip
import com.tortabex.app.platform.copyTo
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.deleteRecursively
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.readText
import com.tortabex.app.platform.sink

import okio.Path.Companion.toPath

private class RestoreBackup(private val model: StudyViewModel, private val file: PickedFile) {
    suspend fun invoke(): Result<Pair<List<Layer>, Unit>> = runCatching {
        // Clears what an earlier restore left, so stale files cannot satisfy the userdata.db
        // check.
        val tmp = model.ctx.cacheDir.resolve("restore").also { it.deleteRecursively() }.mkdirs()
        val zipFile = model.ctx.cacheDir.resolve("restore.zip")
        model.host.open(file).use { input -> zipFile.sink().use { it.writeAll(input) } }
        Zip.readFile(zipFile) { name, isDir, data ->
            // Reject paths escaping tmp, and only accept the known layout.
            val ok = name == "userdata.db" ||
                (name.startsWith("images/") || name.startsWith("bibles/")) &&
                !name.contains("..") && name.count { it == '/' } == 1
            // For example, images/a.png is written, but images/x/a.png has two slashes and is
            // skipped.
            if (!isDir && ok) tmp.resolve(name).run { parent?.mkdirs(); sink().use { it.writeAll(data) } }
            true
        }
        val newDb = tmp.resolve("userdata.db")
        require(newDb.exists()) { "Not an Ink & Word backup" }
        model.user.close()
        val live = model.ctx.getDatabasePath("userdata.db")
        // The database is closed first; the old -wal and -shm journals are removed so their data
        // does not mix with the restored file.
        for (p in listOf("$live-wal".toPath(), "$live-shm".toPath())) p.delete()
        tmp.resolve("userdata.db").copyTo(live, true)

        model.imagesDir.let { d -> d.listFiles()?.forEach { it.delete() } }
        tmp.resolve("images").listFiles()?.forEach { f -> f.copyTo(model.imagesDir.resolve(f.name), true) }
        tmp.resolve("bibles").resolve("imported.json").takeIf { it.exists() }?.let { json ->
            BibleRepository.restoreImported(model.ctx, json.readText(), tmp.resolve("bibles"), model.bible.books)
        }
        tmp.deleteRecursively(); zipFile.delete()
        Sync.markAllChanged(model.user.writableDatabase)
        model.user.layers() to Unit
    }
}
