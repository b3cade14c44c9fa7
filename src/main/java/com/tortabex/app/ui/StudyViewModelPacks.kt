package com.tortabex.app.ui

import androidx.lifecycle.viewModelScope
import com.tortabex.app.AppConfig
import com.tortabex.app.data.Packs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads and installs pack [id], with its progress in [StudyViewModel.packProgress]; [stopPack] stops it.
 * Why it failed, if it did, is kept in [StudyViewModel.packProblems].
 */
fun StudyViewModel.downloadPack(id: String) {
    if (id in packRuns) return
    val run = StudyViewModel.PackRun()
    packRuns[id] = run
    packProgress[id] = 0f
    packProblems.remove(id)
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) { PackDownloadWork(this@downloadPack, id, run)() }
        packRuns.remove(id)
        packProgress.remove(id)
        result.onSuccess { packsChanged++; message = tr("{0} is ready", Packs.known(id).title) }
            .onFailure { packProblems[id] = it.message ?: tr("The download failed") }
    }
}

fun StudyViewModel.stopPack(id: String) {
    packRuns[id]?.stop = true
}

/** Removes a downloaded pack; a language removed while in use gives way to English. */
fun StudyViewModel.removePack(id: String) {
    viewModelScope.launch {
        val gone = withContext(Dispatchers.IO) { removePackStep(id); !Packs.has(ctx, id) }
        if (gone && Lang.code == id) chooseLanguage("en") else packsChanged++
    }
}

/** Shows the app's text from language pack [code] ("en": the app's own), now and at the next start. */
fun StudyViewModel.chooseLanguage(code: String) {
    Lang.code = code
    prefs.edit { putString("language", code) }
    packsChanged++
}

/**
 * Looks for newer editions of the packs on this device and, where this build updates packs
 * ([AppConfig.packUpdates]), downloads them.
 */
fun StudyViewModel.checkPackUpdates() {
    if (!AppConfig.packUpdates) return
    viewModelScope.launch {
        val listed = withContext(Dispatchers.IO) { fetchListedPacks() } ?: return@launch
        packsListed = listed
        val newer = withContext(Dispatchers.IO) {
            listed.filter { l -> Packs.versionHere(ctx, l.id)?.let { l.version > it } == true }
        }
        newer.filter { packUpdates[it.id]?.listed?.version != it.version }
            .forEach { packUpdates[it.id] = StudyViewModel.PackUpdate(it) }
        resumeWaitingUpdates()
    }
}

/** Downloads the updates that wait (not started yet, or stopped by a failure), one at a time. */
fun StudyViewModel.resumeWaitingUpdates() {
    if (updateJob?.isActive == true) return
    updateJob = viewModelScope.launch {
        while (true) {
            val u = packUpdates.values.firstOrNull { it.state == StudyViewModel.UpdateState.WAITING } ?: break
            u.state = StudyViewModel.UpdateState.DOWNLOADING
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    Packs.download(ctx, u.listed, progress = { got, total ->
                        viewModelScope.launch { updateProgressStep(u, got, total) }
                    })
                }.isSuccess
            }
            if (!ok) {
                // Left waiting for the next time the connection comes back.
                u.state = StudyViewModel.UpdateState.WAITING
                break
            }
            u.state = StudyViewModel.UpdateState.DONE
            packsChanged++
        }
    }
}
