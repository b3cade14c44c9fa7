package com.tortabex.app.ui

import com.tortabex.app.data.BibleRepository

/** Renderings per version, the chosen version first, then the bundled ones; versions without renderings are skipped. */
internal suspend fun renderingsFor(
    version: String, vm: StudyViewModel, strong: String,
): List<Pair<String, List<Pair<String, Int>>>> {
    // distinct keeps first occurrences, so a bundled chosen version stays first and is queried
    // once.
    val order = (listOf(version) + BibleRepository.BUNDLED.map { it.code }).distinct()
    return order.mapNotNull { v ->
        val r = renderings(vm.study.occurrences(v, strong) { vm.text(v).verseText(it) })
        if (r.isEmpty()) null else v to r
    }
}
