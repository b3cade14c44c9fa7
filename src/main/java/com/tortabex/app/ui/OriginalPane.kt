/*
 * Shows one verse of a panel's chapter as a list of its words, each beside the Strong's tag given
 * to it and that tag's lexicon entry. The verse starts at the panel's top verse and follows it as
 * the page scrolls. The arrows step within the chapter's verse count, which is loaded in the
 * background. The word text, tags and lexicon lookups are all fetched in the background for the
 * verse in view. Tapping a tagged word sets the view model's word study for that word's position
 * in the verse.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.LexEntry
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.model.VerseId

/**
 * The Hebrew/Greek pane: word by word, the verse at the top of the page with the original word
 * each English word stands for. A word with one opens its word study.
 */
@Composable
internal fun OriginalPane(vm: StudyViewModel, panel: PanelState) {
    // Because remember is keyed on book and chapter, the stepped verse resets to the top verse
    // when either of them changes.
    var verse by remember(panel.book, panel.chapter) { mutableIntStateOf(panel.topVerse) }
    // The pane follows the page as it scrolls; the arrows step on from there.
    LaunchedEffect(panel.topVerse) { verse = panel.topVerse }
    // The count is 0 until the chapter loads, which keeps the next arrow disabled until the size
    // is known.
    val count by produceState(0, panel.version, panel.book, panel.chapter) {
        value = background { vm.text(panel.version).chapter(panel.book, panel.chapter).size }
    }
    val id = VerseId.of(panel.book, panel.chapter, verse)
    // Each word with its Strong's number and that number's lexicon entry, where they are on record.
    val words by produceState<List<Triple<String, String?, LexEntry?>>?>(null, panel.version, id) {
        value = background {
            val text = vm.text(panel.version).verseText(id).orEmpty()
            val tags = vm.study.strongs(panel.version, id)
            // Tags are matched to words by position, so the i-th word gets the i-th tag. Words
            // past the end of the tag list get neither a tag nor an entry. For example, with five
            // words and three tags, words four and five show greyed.
            StudyRepository.words(text).mapIndexed { i, r -> Triple(text.substring(r), tags.getOrNull(i), tags.getOrNull(i)?.let { vm.study.lexicon(it) }) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Verses count from 1, so the previous arrow stops at verse 1 and the next arrow stops
            // at the chapter's last verse.
            IconButton(onClick = { verse-- }, enabled = verse > 1) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, tr("Previous verse"))
            }
            Text("${vm.bookLabel(panel.book)} ${panel.chapter}:$verse", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            IconButton(onClick = { verse++ }, enabled = verse < count) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, tr("Next verse"))
            }
        }
        HorizontalDivider()
        // Until the words have loaded, only the header row and the divider show.
        val list = words ?: return@Column
        // The note shows when no word has a tag, including a verse with no words. The list still
        // follows and draws any words greyed.
        if (list.none { it.second != null }) {
            Text(tr("No Hebrew or Greek words are on record for this verse."), Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium)
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // The row index goes to wordStudy, so the study is found by the word's position in the
            // verse. Untagged rows do not take taps.
            itemsIndexed(list) { i, (word, strong, e) ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = strong != null) { vm.wordStudy = vm.wordStudy(panel.version, id, i) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(word, Modifier.width(110.dp), style = MaterialTheme.typography.bodyLarge,
                        color = if (strong == null) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface)
                    // With an entry, the row shows the lemma, transliteration, id and definition.
                    // With a tag but no entry, it shows only the raw tag. With neither, it shows
                    // only the greyed word.
                    if (e != null) Column(Modifier.weight(1f)) {
                        Text("${e.lemma}  ${e.xlit}", style = MaterialTheme.typography.titleMedium)
                        Text("${e.id} · ${e.def}", style = MaterialTheme.typography.bodySmall, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                    } else if (strong != null) Text(strong, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
