/*
 * Fetches the pack index on the IO dispatcher and stores it in packsListed.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.Packs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudyViewModel.loadPacksListed() {
    // A failed fetch gives null, and return leaves the old packsListed in place.
    packsListed = withContext(Dispatchers.IO) { runCatching { Packs.fetchIndex(ctx) }.getOrNull() }
        ?: return
}
