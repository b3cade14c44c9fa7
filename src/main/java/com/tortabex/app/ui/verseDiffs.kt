/*
 * Compares each shown verse with the same-numbered verse in another version and returns changed
 * word ranges per verse.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.WordDiff
import com.tortabex.app.model.ChapterData
import kotlin.ranges.IntRange

/** Verse-to-verse word diffs against the compare version. */
fun verseDiffs(vm: StudyViewModel, other: String, b: Int, c: Int,
               data: ChapterData): Map<Int, List<IntRange>> {
    val theirs = vm.text(other).chapter(b, c).associate { it.verse to it.text }
    // Verses missing from the other version are left out of the result, not mapped to empty lists.
    return data.verses.mapNotNull { v ->
        theirs[v.verse]?.let { v.verse to WordDiff.changed(v.text, it) }
    }.toMap()
}
