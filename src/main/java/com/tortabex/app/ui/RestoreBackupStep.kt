/*
 * Copies the picked zip into the cache, extracts allowed entries into a scratch folder, then
 * replaces the live database and images and restores imported and online bible data. The open user
 * database is closed before its file is overwritten, and the returned layers are read from it
 * afterwards.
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

/**
 * Restore a backup zip: validate, swap in the database + custom images + imported bibles, and
 * mark every record changed for the next sync.
 */
fun StudyViewModel.restoreBackup(file: PickedFile): Result<Pair<List<Layer>, Unit>> = runCatching {
    val tmp = ctx.cacheDir.resolve("restore").also { it.deleteRecursively() }.let { it.mkdirs() }
    val zipTmp = ctx.cacheDir.resolve("restore.zip")
    host.open(file).use { zipTmp.sink().use { s -> s.writeAll(it) } }

    Zip.readFile(zipTmp) { name, isDir, data ->
        val safe = when {
            name == "userdata.db" -> true
            (name.startsWith("images/") || name.startsWith("bibles/")) &&
                !name.contains("..") && name.count { it == '/' } == 1 -> true
            name.startsWith("bibles/online/") && !name.contains("..") -> name.count { it == '/' } == 2
            else -> false
        }
        if (!isDir && safe) {
            val dst = tmp.resolve(name); dst.parent?.let { it.mkdirs() }
            dst.sink().use { s -> s.writeAll(data) }
        }
        true
    }
    val dbIn = tmp.resolve("userdata.db")
    // require throws here, so runCatching returns a failure before the live database is touched.
    require(dbIn.exists()) { tr("Not an Ink & Word backup") }

    user.close()
    val live = ctx.getDatabasePath("userdata.db")
    "$live-wal".toPath().delete(); "$live-shm".toPath().delete()
    dbIn.copyTo(live, true)

    // Clearing first means images that are missing from the backup do not survive.
    imagesDir.listFiles()?.forEach { it.delete() }
    tmp.resolve("images").listFiles()?.forEach { it.copyTo(imagesDir.resolve(it.name), true) }

    val importedIn = tmp.resolve("bibles").resolve("imported.json").takeIf { it.exists() }
    if (importedIn != null) {
        BibleRepository.restoreImported(ctx, importedIn.readText(), tmp.resolve("bibles"), bible.books)
    }

    // Merge the backed-up online bible data into each matching online install.
    tmp.resolve("bibles").resolve("online").listFiles()?.forEach { f ->
        val v = BibleRepository.ALL.firstOrNull { it.online > 0 && it.asset.toPath().name == f.name }
        // Each merge is caught on its own, so one failing online bible does not fail the whole
        // restore.
        if (v != null) runCatching { text(v.code).online?.mergeFrom({ ctx.sql.open(it, true) }, f) }
    }
    tmp.deleteRecursively(); zipTmp.delete()

    // Mark everything changed so the restored library is picked up by the next sync.
    Sync.markAllChanged(user.writableDatabase)
    user.layers() to Unit
}
