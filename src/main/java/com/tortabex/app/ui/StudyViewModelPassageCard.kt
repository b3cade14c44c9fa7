package com.tortabex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import com.tortabex.app.model.VerseId

/**
 * The text of a passage card: a header naming the passage and its version, then its verses, each
 * after its number (with the chapter when the passage runs past one), the person's highlights in
 * that version coloured in.
 */
internal fun StudyViewModel.passageCard(spec: CardSpec, colors: CardColors): CardText {
    val p = spec.passage
    val text = text(spec.version)
    val verses = ArrayList<CardVerse>()
    val header = "${bookLabel(p.book)} ${p.chapter}:${p.verse}" + when {
        p.endChapter != p.chapter -> "–${p.endChapter}:${p.endVerse}"
        p.endVerse != p.verse -> "–${p.endVerse}"
        else -> ""
    } + " · ${spec.version}"
    var headerEnd = 0
    val body = buildAnnotatedString {
        withStyle(SpanStyle(color = colors.label, fontWeight = FontWeight.SemiBold, fontFamily = uiFont)) { append(header) }
        headerEnd = length
        for (c in p.chapter..p.endChapter) {
            val all = runCatching { text.chapter(p.book, c) }.getOrDefault(emptyList())
            val starts = verseStarts(spec.version, p.book, c)
            val marks = chapterHighlightsByVersion(p, c)[spec.version].orEmpty()
            all.forEachIndexed { i, v ->
                if (c == p.chapter && v.verse < p.verse || c == p.endChapter && v.verse > p.endVerse) return@forEachIndexed
                append(if (verses.isEmpty()) "\n" else " ")
                val start = length
                val number = if (p.endChapter != p.chapter && (v.verse == 1 || verses.isEmpty())) "$c:${v.verse}" else "${v.verse}"
                withStyle(SpanStyle(color = colors.link, fontSize = 0.7.em, baselineShift = BaselineShift.Superscript)) { append("$number ") }
                val at = length
                withStyle(SpanStyle(color = colors.ink)) { append(v.text) }
                for (h in marks) for (e in h.entries) if (e.verse == v.verse) {
                    val from = (at + e.start).coerceIn(at, length)
                    addStyle(SpanStyle(background = Color(h.color).copy(alpha = 0.35f)), from, (at + e.end).coerceIn(from, length))
                }
                verses += CardVerse(VerseId.of(p.book, c, v.verse), start, length, starts.getOrElse(i) { 0 }, v.text)
            }
        }
        if (verses.isEmpty()) withStyle(SpanStyle(color = colors.ink)) { append("\n" + tr("{0} has no text here yet", spec.version)) }
    }
    return CardText(body, headerEnd, verses)
}
