package com.tortabex.app.ui

import com.tortabex.app.data.AidMark
import com.tortabex.app.data.AidSwitches
import com.tortabex.app.data.Aids
import com.tortabex.app.model.VerseTarget

/** Look up the aids for the tapped word of a verse. */
internal suspend fun StudyViewModel.findWordAids(
    version: String, id: Int, verseText: String, t: VerseTarget, on: AidSwitches
): List<Pair<AidMark, Any>> {
    // Must run before Aids.at so the lookup finds the index loaded.
    azIndex() // ensure the index is loaded
    // Only the target's word is passed from t.
    return Aids.at(ctx, study, version, id, verseText, t.word, on)
}
