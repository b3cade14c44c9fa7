package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository
import com.tortabex.app.model.CrossRef

// ── Contextual cross-references ───────────────────

/** Cross-ref previews resolved against [s]. */
internal fun crossRefPreviews(refs: List<CrossRef>, s: BibleRepository): List<CrossRef> =
    StudyViewModel.crossRefsInPreviews(refs, s)
