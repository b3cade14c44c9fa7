/*
 * Turns passages into the labels and tappable text the study panes show. `passageLabel` writes a
 * passage as book, chapter:verse and its end. `linkedText` and `ReadLinks` build annotated strings
 * whose links call `vm.openPassage` with pop set to true, for the active panel, so a tap shows the
 * passage on a card instead of moving the page.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.Passage
import com.tortabex.app.data.ReadLink

/** A passage as the study panes write it: "John 3:1-8", "Genesis 1:26-2:3", "Psalms 23:1". */
internal fun passageLabel(vm: StudyViewModel, p: Passage): String {
    // The book part comes from `vm.bookLabel`, so a sketch-page book shows as "Sketch page".
    val start = "${vm.bookLabel(p.book)} ${p.chapter}:${p.verse}"
    // Examples: Genesis 1:26 to 2:3 has a different end chapter, giving "Genesis 1:26-2:3". John
    // 3:1 to 3:8 has an end verse of 8 > 1, giving "John 3:1-8". A single verse, or an end verse
    // not past the start, shows only the start.
    return when {
        p.endChapter != p.chapter -> "$start-${p.endChapter}:${p.endVerse}"
        p.endVerse > p.verse -> "$start-${p.endVerse}"
        else -> start
    }
}

/** [text] with the character ranges in [links] tappable, each showing its passage on a card. */
@Composable
internal fun linkedText(vm: StudyViewModel, text: String, links: List<Pair<IntRange, Passage>>): AnnotatedString {
    val style = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary))
    return buildAnnotatedString {
        var at = 0
        // Links go in order of their start, and `at` is the first character not yet appended. A
        // range that begins before `at` (overlapping an earlier link) or ends past the text is
        // skipped whole, not clamped, and its characters stay plain. For example, in a
        // 10-character text with links 2..4 and 3..6, the second is dropped because 3 < 5.
        for ((r, p) in links.sortedBy { it.first.first }) {
            if (r.first < at || r.last >= text.length) continue
            append(text.substring(at, r.first))
            withLink(LinkAnnotation.Clickable(passageLabel(vm, p), style) { vm.openPassage(p, vm.activePanel, true) }) { append(text.substring(r)) }
            at = r.last + 1
        }
        // The rest after the last link; with no usable links this is the whole text.
        append(text.substring(at))
    }
}

/** A line of the passages a table row reads, by their labels, each showing its passage on a card. */
@Composable
internal fun ReadLinks(vm: StudyViewModel, links: List<ReadLink>, modifier: Modifier = Modifier.padding(top = 2.dp)) {
    // With no links nothing is drawn, so the modifier's padding takes no room either.
    if (links.isEmpty()) return
    val style = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary))
    Text(
        buildAnnotatedString {
            links.forEachIndexed { i, l ->
                if (i > 0) append("  ·  ")
                // The separator goes only between labels, never before the first.
                withLink(LinkAnnotation.Clickable(l.label, style) { vm.openPassage(l.passage, vm.activePanel, true) }) { append(l.label) }
            }
        },
        modifier, style = MaterialTheme.typography.bodyMedium,
    )
}
