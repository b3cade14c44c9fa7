package com.tortabex.app.ui

import com.tortabex.app.platform.PickedFile

/** Writes a backup to [uri]; true if that succeeded. */
internal suspend fun StudyViewModel.backupOk(uri: PickedFile): Boolean {
    // Any exception from create or write gives false instead of propagating.
    return runCatching { writeBackup(host.create(uri)); true }.getOrDefault(false)
}
