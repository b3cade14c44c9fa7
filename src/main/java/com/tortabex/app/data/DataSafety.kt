package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.Zip
import com.tortabex.app.platform.copyTo
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.isFile
import com.tortabex.app.platform.lastModified
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.nowMillis
import com.tortabex.app.platform.renameTo
import com.tortabex.app.platform.sink

import okio.Path
import okio.Path.Companion.toPath

object DataSafety {

    /**
     * Snapshot the live database and note images before a newly installed build opens them.
     * Returns null when this build has opened the data before, when there is no database yet,
     * or when the backup failed.
     */
    fun beforeOpening(
        context: AppContext,
        versionCode: Int,
        versionName: String,
        dir: Path = backupDir(context),
    ): Path? {
        val prefs = context.prefs("data_safety")
        // The default 0 means a build that has never recorded itself takes a snapshot on its first
        // open.
        if (prefs.getInt("openedBy", 0) == versionCode) return null
        val live = context.getDatabasePath("userdata.db")
        // A failed backup returns without recording openedBy, so the next launch tries again.
        val backup = if (live.exists()) runCatching {
            save(context, live, context.filesDir.resolve("images"), dir, "$PREFIX$versionName.zip")
        }.getOrElse { return null } else null
        // This is also recorded when no database exists, so a fresh install never takes a snapshot
        // later for this build.
        prefs.edit(commit = true) { putInt("openedBy", versionCode) }
        return backup
    }

    /** Write one checkpointed zip of the database and note images, keeping the newest [KEEP]. */
    fun save(
        context: AppContext,
        db: Path,
        images: Path,
        dir: Path,
        name: String,
    ): Path {
        dir.mkdirs()
        val output = dir.resolve(name)
        // The .part name fails the pruning filter below, so an unfinished zip is never counted or
        // deleted as a backup.
        val temporary = dir.resolve("$name.part")
        // Fold the WAL into the main file so the copied database is complete.
        context.sql.open(db.toString()).use { source ->
            source.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            temporary.sink().use { sink ->
                val zip = Zip.Writer(sink, 1)
                zip.putEntry("userdata.db", fs.source(db))
                images.listFiles()?.filter(Path::isFile)?.forEach { image ->
                    zip.putEntry("images/${image.name}", fs.source(image))
                }
                zip.finish()
            }
        }
        if (!temporary.renameTo(output)) {
            // If the rename fails, copy over any existing file of the same name, then drop the
            // temporary file.
            temporary.copyTo(output, overwrite = true)
            temporary.delete()
        }
        // Backups are sorted newest first, so with KEEP = 3 and five backups the two oldest are
        // deleted.
        dir.listFiles()
            ?.filter { it.name.startsWith(PREFIX) && it.name.endsWith(".zip") }
            ?.sortedByDescending(Path::lastModified)
            ?.drop(KEEP)
            ?.forEach(Path::delete)
        return output
    }

    /** Copy the database at [path] into the backup folder, ignoring any failure. */
    fun keepDamaged(context: AppContext, path: String) {
        // Any failure is swallowed, so a failed copy never throws to the caller.
        runCatching {
            val source = path.toPath()
            if (source.exists()) source.copyTo(
                backupDir(context).mkdirs().resolve("bible-study-damaged-${nowMillis()}.db")
            )
        }
    }

    /** The Backups folder in the app's external files directory. */
    fun backupDir(context: AppContext): Path = context.externalFilesDir.resolve("Backups")

    const val KEEP = 3
    const val PREFIX = "bible-study-before-"
}
