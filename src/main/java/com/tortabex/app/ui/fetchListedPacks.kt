package com.tortabex.app.ui

import com.tortabex.app.data.Packs

/** Reads the pack index; null when that fails. The read is blocking,
 *  the caller decides the thread. */
internal fun StudyViewModel.fetchListedPacks(): List<Packs.Listed>? =
    runCatching { Packs.fetchIndex(ctx) }.getOrNull()
