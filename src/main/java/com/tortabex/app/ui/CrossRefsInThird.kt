package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository
import com.tortabex.app.model.CrossRef

/**
 * Same resolution as crossRefPreviews, only against the third repository [t].
 */
internal fun crossRefsInThird(refs: List<CrossRef>, t: BibleRepository): List<CrossRef> =
    StudyViewModel.crossRefsInPreviews(refs, t)
