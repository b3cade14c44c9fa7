package com.tortabex.app.ui

import com.tortabex.app.data.Packs

// Fetches the pack index; a failure comes back as a Result instead of being thrown.
internal fun StudyViewModel.fetchPacksResult(): Result<List<Packs.Listed>> =
    runCatching { Packs.fetchIndex(ctx) }
