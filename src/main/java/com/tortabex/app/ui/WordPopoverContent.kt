package com.tortabex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import com.tortabex.app.data.AidEntry
import com.tortabex.app.data.AidKind
import com.tortabex.app.data.AidMark
import com.tortabex.app.data.LexEntry
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.data.shown
import com.tortabex.app.model.VerseTarget

/**
 * Places a popup under the point this offset marks in the window, or over it when there is no
 * room below, kept inside the window.
 */
internal fun Offset.belowOrAbove(): PopupPositionProvider {
    val at = this
    return object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
        ): IntOffset {
            val gap = 16
            val x = (at.x.toInt() - popupContentSize.width / 2).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
            val below = at.y.toInt() + gap
            val y = if (below + popupContentSize.height <= windowSize.height) below
            else (at.y.toInt() - gap - popupContentSize.height).coerceAtLeast(0)
            return IntOffset(x, y)
        }
    }
}

/**
 * The tapped word's card: the word and its verse, the original word behind it with a way into its
 * word study, and each aid found on it (the person or place it names, or the hard word, custom,
 * symbol, number or Bible A–Z subject), with a way into its Bible A–Z entry where it has one.
 */
@Composable
internal fun WordPopoverContent(
    onDismiss: () -> Unit,
    vm: StudyViewModel,
    @Suppress("UNUSED_PARAMETER") pop: WordPop,
    target: VerseTarget,
    packed: Int,
    hits: List<Pair<AidMark, Any>>,
    version: String,
    verseText: String,
) {
    val word = StudyRepository.words(verseText).getOrNull(target.word)?.let { verseText.substring(it) }
    // The word's study and lexicon entry; an empty list when it has none, null until looked up.
    val studied by produceState<List<Pair<WordStudy, LexEntry?>>?>(null, version, packed, target.word) {
        value = background {
            listOfNotNull(vm.wordStudy(version, packed, target.word)?.let { it to vm.study.lexicon(it.strong) })
        }
    }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(word ?: "${vm.bookLabel(target.book)} ${target.chapter}:${target.verse}", style = MaterialTheme.typography.titleLarge)
        Text("${vm.bookLabel(target.book)} ${target.chapter}:${target.verse} · $version", style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary)
        studied?.firstOrNull()?.let { (s, e) ->
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(e?.let { "${it.lemma}  ${it.xlit} · ${it.id}" } ?: s.strong, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { vm.wordStudy = s; onDismiss() }) { Text(tr("Word study")) }
            }
            e?.let { Text(it.def, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
        }
        hits.forEach { (m, what) ->
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(m.kind.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            when (what) {
                is NameEntry -> {
                    Text(what.shown(vm.ctx), style = MaterialTheme.typography.titleSmall)
                    Text(what.brief, style = MaterialTheme.typography.bodyMedium)
                }
                is AidEntry -> {
                    Text(what.title, style = MaterialTheme.typography.titleSmall)
                    Text(what.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The index was built before the aids were looked up.
            val az = vm.azCached()?.let { index ->
                when {
                    m.kind == AidKind.AZ -> index.forKey(m.key.removePrefix("az:"))
                    what is NameEntry -> index.forName(what.id)
                    what is AidEntry -> index.forAidId(what.id)
                    else -> null
                }
            }
            if (az != null) TextButton(onClick = { vm.azItem = az; vm.openStudy(PaneKind.AZ); onDismiss() }) {
                Text(tr("Open in Bible A–Z"))
            }
        }
        if (studied?.isEmpty() == true && hits.isEmpty()) {
            Text(tr("No study aids for this word."), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
