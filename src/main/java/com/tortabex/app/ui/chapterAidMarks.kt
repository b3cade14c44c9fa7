package com.tortabex.app.ui

import com.tortabex.app.data.Aids
import com.tortabex.app.data.AidSwitches
import com.tortabex.app.model.ChapterData
import kotlin.ranges.IntRange

/** Reading-aid marks per verse, reduced to their text ranges. */
fun chapterAidMarks(vm: StudyViewModel, v: String, b: Int, c: Int,
                 data: ChapterData,
                 aidsOn: AidSwitches): Map<Int, List<IntRange>> =
    Aids.marks(
        vm.ctx, vm.study, v, b, c,
        data.verses.map { it.verse to it.text }, aidsOn)
        .mapValues { (_, hits) -> hits.map { it.range } }
