package com.tortabex.app.ui

import androidx.compose.ui.text.TextLayoutResult

/**
 * A chapter laid out for the page, in px at page scale 1: the chapter's text as one layout,
 * where each verse starts in it, and the heading blocks standing between its lines.
 */
class ChapterLayout(
    val version: String,
    val book: Int,
    val chapter: Int,
    val style: String?,
    val title: TextLayoutResult,
    val text: TextLayoutResult,
    /** In reading order: a verse's number and the offset where its number starts in [text]. */
    val verses: List<Pair<Int, Int>>,
    val headings: List<HeadingBlock>,
    /** px per page unit. */
    val unit: Float,
    /** The least height of the page (a sketch page's paper), px. */
    val minHeight: Float = 0f,
) {
    /** Where the text starts on the page. */
    val top: Float get() = Page.TEXT_TOP * unit

    /** How far the headings above it push [line] down. */
    fun headingGap(line: Int): Float = headings.filter { it.beforeLine <= line }.sumOf { it.height.toDouble() }.toFloat()

    fun lineTop(line: Int): Float = top + text.getLineTop(line) + headingGap(line)

    /** The whole page's height. */
    val height: Float get() = maxOf(top + text.size.height + headingGap(text.lineCount) + Page.BOTTOM * unit, minHeight)

    /** The verse whose line stands at page height [y]. */
    fun verseAt(y: Float): Int {
        if (verses.isEmpty()) return 1
        val line = (0 until text.lineCount).lastOrNull { lineTop(it) <= y } ?: 0
        val offset = text.getLineStart(line)
        return verses.lastOrNull { it.second <= offset }?.first ?: verses.first().first
    }

    /** The top of the line where [verse] starts, or of the heading right above it. */
    fun verseTop(verse: Int): Float {
        val at = verses.firstOrNull { it.first >= verse }?.second ?: return 0f
        val line = text.getLineForOffset(at)
        return lineTop(line) - (headings.lastOrNull { it.beforeLine == line }?.height ?: 0f)
    }
}
