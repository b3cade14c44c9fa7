/*
 * Writes a backup into a picked folder through the host, or into the app backup directory when
 * none is given, then deletes prefixed auto-backups beyond the five highest names.
 */
package com.tortabex.app.ui

import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.mkdirs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Auto-backup into [folder] (a picked folder, or `null` for the app dir), keeping the first 5 by descending name. */
internal suspend fun StudyViewModel.autoBackup(folder: String?, name: String) {
    // Any failure, including one during pruning, is reported on the main dispatcher instead of
    // being thrown.
    runCatching {
        if (folder != null) {
            val tree = PickedFile(folder)
            writeBackup(host.writeInFolder(tree, name))
            // Each deletion has its own runCatching, so one failed delete does not stop the rest.
            host.listFolder(tree, "bible-study-auto-").sortedDescending().drop(5)
                .forEach { runCatching { host.deleteInFolder(tree, it) } }
        } else {
            val dir = appBackupDir.mkdirs()
            writeBackup(fs.sink(dir / name))
            // A null listing skips pruning entirely.
            dir.listFiles()?.filter { it.name.startsWith("bible-study-auto-") }
                ?.sortedByDescending { it.name }?.drop(5)
                ?.forEach { it.delete() }
        }
    }.onFailure { e ->
        withContext(Dispatchers.Main) { reportAutoBackupFailure(e) }
    }
}
