package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.BibleVersion
import com.tortabex.app.data.OnlineBible
import com.tortabex.app.data.YouVersion

/** Download an online version and register it as a local Bible. */
internal fun StudyViewModel.addOnlineBible(info: YouVersion.Info): Result<BibleVersion> {
    // Any failure, whether lookup, download or registration, comes back as a failed Result instead
    // of throwing.
    return runCatching {
        // Ids from 1000001 up are used as given; others are looked up for the full info,
        // falling back to the given info when the lookup returns nothing.
        val full = if (info.id >= 1000001) info else YouVersion.bible(info.id) ?: info
        val v = OnlineBible.create(ctx, full, bible.books)
        // Drops cached text under this code so later reads use the new version.
        synchronized(textsLock) { texts.remove(v.code) }
        BibleRepository.addImported(ctx, v)
        v
    }
}
