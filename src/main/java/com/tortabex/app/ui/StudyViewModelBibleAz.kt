package com.tortabex.app.ui

import com.tortabex.app.data.Aids
import com.tortabex.app.data.AzData
import com.tortabex.app.data.AzName
import com.tortabex.app.data.BibleAZ

/**
 * Builds the Bible A–Z index from the bundled references (the dictionary, the topics, the names of
 * people and places, the study aids), filed by the plan, with the A–Z pack's articles.
 */
internal fun StudyViewModel.buildAzIndex(): BibleAZ.Index {
    // An empty prefix lists every name.
    val names = study.nameSearch("", Int.MAX_VALUE).map { AzName(it.id, it.name, it.place, it.brief, it.refCount) }
    return BibleAZ.build(
        AzData.dictionary(ctx).map { it.id to it.title },
        study.topics().map { it.id to it.title },
        names, Aids.entries(ctx), AzData.plan(ctx), AzData.summaries(ctx), AzData.titles(ctx),
    )
}
