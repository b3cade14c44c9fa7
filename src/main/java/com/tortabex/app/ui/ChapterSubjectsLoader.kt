package com.tortabex.app.ui

import com.tortabex.app.data.AidSwitches
import com.tortabex.app.data.Aids
import com.tortabex.app.data.AzItem
import com.tortabex.app.data.BibleAZ
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the A to Z items for the panel's chapter: the names indexed in it
 * and the items its aids point to, without duplicates. Any failure gives
 * an empty list.
 */
class ChapterSubjectsLoader(
    private val vm: StudyViewModel,
    private val panel: PanelState,
    private val index: BibleAZ.Index,
) {
    /**
     * Any exception, coroutine cancellation included, gives an empty list rather than reaching the
     * caller.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<AzItem> = runCatching {
        // Names in the chapter that have an A to Z entry.
        val names = vm.study.namesInChapter(panel.book, panel.chapter)
            .mapNotNull { index.forName(it.id) }
        // The aids marked in the chapter, in verse order.
        val verses = vm.text(panel.version).chapter(panel.book, panel.chapter).map { it.verse to it.text }
        // Names come before aids, and distinct keeps an item's first place, so one also named in
        // the chapter stays among the names. substring(3) drops the three-character prefix:
        // "az:xyz" looks up "xyz".
        val aids = Aids.marks(
            vm.ctx, vm.study, panel.version, panel.book, panel.chapter, verses,
            AidSwitches(false, false, true, true),
        ).entries.sortedBy { it.key }.flatMap { it.value }
            // An aid maps by its id, or else by an "az:" key.
            .mapNotNull { m ->
                index.forAidId(m.key)
                    ?: m.key.takeIf { it.startsWith("az:") }?.let { index.forKey(it.substring(3)) }
            }
        (names + aids).distinct()
    }.getOrElse { emptyList() }
}
