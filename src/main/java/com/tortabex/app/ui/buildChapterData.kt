/*
 * Loads one chapter's verses, with headings, paragraph starts and red-letter ranges when each
 * switch is on, in one call.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.ChapterData
import com.tortabex.app.model.TextStyleKey
import kotlin.ranges.IntRange

fun buildChapterData(
    v: String, b: Int, c: Int, vm: StudyViewModel,
    headingsOn: Boolean, style: TextStyleKey,
    redOn: Boolean,
): Triple<ChapterData, Set<Int>?, Map<Int, List<IntRange>>> {
    val translation = vm.text(v)
    val verses = translation.chapter(b, c)
    val chapter = ChapterData(v, b, c, verses,
        if (headingsOn) vm.headings(b, c) else emptyList())
    // Null, not an empty set, means the paragraph style is off.
    val paraStarts = if (style.paragraphs) vm.study.paragraphStarts(v, b, c) else null
    // Red-letter lookup takes a verse-number-to-text map from the chapter just built; when off, an
    // empty map is returned.
    val redRanges = if (redOn)
        vm.study.redLetters(v, b, c, chapter.verses.associate { it.verse to it.text })
    else emptyMap()
    return Triple(chapter, paraStarts, redRanges)
}
