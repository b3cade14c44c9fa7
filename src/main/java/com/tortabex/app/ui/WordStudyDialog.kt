/*
 * Builds the word study for a Strong's number, shown either in a dialog or in a side pane.
 * rememberWordStudyState keeps a trail of numbers that starts at the studied one. For the last
 * number on the trail it loads the lexicon entry, uses, per-version renderings, related words,
 * person or place, and article, each as a produced state that clears and reloads when that number
 * changes. WordStudyDialog and WordStudyPane both build this state and pass it to
 * WordStudyContent, whose Strong's links and related-word rows push numbers onto the trail.
 * renderings turns the tagged ranges of uses into counted phrases.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.tortabex.app.data.LexEntry
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.Occurrence
import com.tortabex.app.data.StudyEntry
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.data.shown
import com.tortabex.app.model.VerseId

/** How many uses show before "Show all". */
private const val FIRST_USES = 5

/**
 * The words the tagged ranges of each use read as, with how often each stands, most first.
 * Tagged words next to each other read as one rendering ("only begotten").
 */
internal fun renderings(uses: List<Occurrence>): List<Pair<String, Int>> =
    uses.flatMap { o ->
        val runs = ArrayList<IntRange>()
        // Sorting by start lets each range be compared only with the run just before it.
        for (r in o.words.sortedBy { it.first }) {
            val last = runs.lastOrNull()
            // A range joins the previous run when only whitespace, or nothing, lies between them.
            // In "the only begotten Son" with ranges 4..7 and 9..16, the gap substring(8, 9) is a
            // space, so the run becomes 4..16, "only begotten".
            if (last != null && o.text.substring(last.last + 1, r.first).isBlank()) runs[runs.lastIndex] = last.first..r.last
            else runs += r
        }
        // Each run's text is one rendering. Equal texts are counted across all uses, highest count
        // first and ties in alphabetical order, so three "love" and two "charity" give love 3,
        // charity 2.
        runs.map { o.text.substring(it) }
    }.groupingBy { it }.eachCount().entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key to it.value }

/** The state of a word study opened on [study]: its trail and what each number on it loads. */
@Composable
internal fun rememberWordStudyState(vm: StudyViewModel, study: WordStudy): WordStudyState {
    // A fresh trail starts whenever study changes. Its last number is the one shown, and adding a
    // number moves the study on to it.
    val trail = remember(study) { mutableStateListOf(study.strong) }
    val strong = trail.last()
    val entry = produceState<LexEntry?>(null, strong) {
        // Clearing first stops the previous number's entry from showing while the new one loads. A
        // failed lookup leaves null.
        value = null
        value = background { runCatching { lexiconEntry(vm, strong) }.getOrNull() }
    }
    // Also keyed on the version, since uses are looked up per version. Null means still loading
    // and hides the uses section; a failed lookup gives an empty list, which reads as not found.
    val uses = produceState<List<Occurrence>?>(null, strong, study.version) {
        value = null
        value = background { runCatching { usesOf(vm, study.version, strong) }.getOrDefault(emptyList()) }
    }
    // Each pair is a version and its renderings. The value is null while loading and empty after a
    // failure.
    val rendered = produceState<List<Pair<String, List<Pair<String, Int>>>>?>(null, strong, study.version) {
        value = null
        value = background { runCatching { renderingsFor(study.version, vm, strong) }.getOrDefault(emptyList()) }
    }
    // Related words come from the search data; without it there are none.
    val family = produceState(emptyList<Pair<LexEntry, String>>(), strong) {
        value = emptyList()
        value = background { runCatching { relatedEntries(vm, strong) }.getOrDefault(emptyList()) }
    }
    val person = produceState<NameEntry?>(null, strong) {
        value = null
        value = background { runCatching { personForStrong(vm, strong, study) }.getOrNull() }
    }
    // The article is the topic named after the person, else after the word's first rendering.
    val article = produceState<StudyEntry?>(null, strong, person.value, rendered.value) {
        val title = person.value?.name ?: rendered.value?.firstOrNull()?.second?.firstOrNull()?.first
        value = title?.let { t -> background { runCatching { vm.study.topic(t) }.getOrNull() } }
    }
    // The book filter and "show all" are kept per study, so they last across trail steps only
    // until the effect below resets them.
    val onlyBook = remember(study) { mutableStateOf<Int?>(null) }
    val showUses = remember(study) { mutableStateOf(false) }
    // Runs for each new number on the trail, so a filter chosen among one word's books does not
    // carry over to the next word.
    LaunchedEffect(strong) {
        onlyBook.value = null
        showUses.value = false
    }
    // Given the State holders rather than their values, so this one object, remembered per study,
    // sees each later load and trail step.
    return remember(study) { WordStudyState(study, trail, entry, uses, rendered, family, person, article, onlyBook, showUses) }
}

/** The word-study sheet: the study of [study], with a way to keep it open beside the text. */
@Composable
fun WordStudyDialog(vm: StudyViewModel, study: WordStudy, onDismiss: () -> Unit) {
    val s = rememberWordStudyState(vm, study)
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            Modifier.widthIn(max = 620.dp).heightIn(max = 760.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    s.back?.let { back ->
                        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
                    }
                    Text(s.title, Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.titleLarge)
                    // Sends the current trail number to the pane. The tapped word is kept only
                    // while the trail is still at its first number, because later numbers are not
                    // that word's.
                    IconButton(onClick = {
                        vm.studyWord = study.copy(strong = s.strong, word = study.word.takeIf { s.trail.size == 1 })
                        vm.openStudy(PaneKind.WORDSTUDY)
                        onDismiss()
                    }) { Icon(Icons.Filled.VerticalSplit, tr("Open beside the text")) }
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("Close")) }
                }
                HorizontalDivider()
                // A tapped use moves the active panel to that verse and closes the dialog.
                WordStudyContent(vm, s, Modifier.padding(horizontal = 16.dp)) { id ->
                    vm.goTo(vm.activePanel, VerseId.book(id), VerseId.chapter(id), VerseId.verse(id))
                    onDismiss()
                }
            }
        }
    }
}

/** The word-study pane: a Strong's number typed in, or the word last sent here from its sheet. */
@Composable
internal fun WordStudyPane(vm: StudyViewModel, panel: PanelState) {
    var typed by remember { mutableStateOf("") }
    // Input that normalizeStrong rejects does nothing. A valid number replaces the study with a
    // new one in the panel's version.
    val open = {
        StudyRepository.normalizeStrong(typed)?.let { vm.studyWord = WordStudy(it, panel.version) }
        Unit
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                typed, { typed = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(tr("Strong's number")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { open() }),
            )
            // Uses the same check as open, so the button and the Go key agree.
            TextButton(onClick = open, enabled = StudyRepository.normalizeStrong(typed) != null) { Text(tr("Study")) }
        }
        val study = vm.studyWord
        if (study == null) {
            Text(
                tr("Type a Strong's number such as G25, or open a word's study from the page."),
                Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium,
            )
            // With no study yet only the hint shows, and nothing below it is composed.
            return@Column
        }
        // Each new study, whether typed here or sent from the sheet, starts its own trail.
        val s = rememberWordStudyState(vm, study)
        Row(verticalAlignment = Alignment.CenterVertically) {
            s.back?.let { back -> IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) } }
            Text(s.title, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.titleMedium)
        }
        // Unlike the dialog, the pane stays open after jumping to a verse.
        WordStudyContent(vm, s, Modifier.padding(horizontal = 12.dp)) { id ->
            vm.goTo(vm.activePanel, VerseId.book(id), VerseId.chapter(id), VerseId.verse(id))
        }
    }
}

/**
 * What a word study shows: the lexicon entry, the person or place it names, its article, how each
 * version renders it, its uses (filtered by book, the first few unless expanded) and related words,
 * each of which opens on the trail. A tapped use calls [onVerse] with its verse id.
 */
@Composable
internal fun WordStudyContent(vm: StudyViewModel, s: WordStudyState, modifier: Modifier, onVerse: (Int) -> Unit) {
    val uses = s.uses
    // Books appear in the order of their first use. They come from all uses, not the filtered
    // ones, so the chips stay while one book is picked.
    val books = uses.orEmpty().map { VerseId.book(it.id) }.distinct()
    val shownUses = uses.orEmpty().filter { s.onlyBook == null || VerseId.book(it.id) == s.onlyBook }
    LazyColumn(modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item(contentType = "entry") {
            val e = s.entry
            // Null both while loading and after a failed lookup, so this message shows until an
            // entry arrives.
            if (e == null) Column {
                Text(s.strong, style = MaterialTheme.typography.titleMedium)
                Text(tr("No lexicon entry for {0} here.", s.strong), style = MaterialTheme.typography.bodySmall)
            } else Column {
                Text(e.lemma, style = MaterialTheme.typography.headlineMedium)
                Text("${e.xlit} · ${e.pron} · ${e.language} · ${e.id}", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary)
                Text(strongLinks(e.def, s), Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyLarge)
                if (e.derivation.isNotBlank()) Text(strongLinks(tr("From: {0}", e.derivation), s), style = MaterialTheme.typography.bodySmall)
                Text(strongLinks(tr("KJV: {0}", e.kjv), s), Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
        s.person?.let { p ->
            item(contentType = "section") {
                StudyHeading(if (p.place) tr("Place") else tr("Person"))
                Text(p.shown(vm.ctx), style = MaterialTheme.typography.titleSmall)
                Text(p.brief, style = MaterialTheme.typography.bodyMedium)
            }
        }
        s.article?.let { a ->
            item(contentType = "section") {
                StudyHeading(a.title)
                Text(a.body, style = MaterialTheme.typography.bodyMedium)
            }
        }
        s.renderings?.takeIf { it.isNotEmpty() }?.let { all ->
            item(contentType = "section") { StudyHeading(tr("Translated as")) }
            // The prefixes "r:", "u:" and "f:" keep keys from different sections apart in the one
            // list.
            items(all, key = { "r:" + it.first }, contentType = WordStudyItemsDefault) { (version, words) ->
                Text(
                    "$version: " + words.joinToString(", ") { (w, n) -> "$w ($n)" },
                    Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // While uses are null, the heading, chips and rows are all left out.
        if (uses != null) {
            item(contentType = "section") {
                // The count covers all uses, not just those in the chosen book.
                StudyHeading(
                    if (uses.isEmpty()) tr("Not found in {0}", s.start.version)
                    else trn(uses.size, "Used once", "Used {0} times", uses.size)
                )
                // Chips appear only when the uses span more than one book; "All" clears the
                // filter.
                if (books.size > 1) Row(Modifier.horizontalScroll(rememberScrollState())) {
                    FilterChip(s.onlyBook == null, { s.onlyBook = null }, { Text(tr("All")) }, Modifier.padding(end = 6.dp))
                    books.forEach { b ->
                        FilterChip(s.onlyBook == b, { s.onlyBook = b }, { Text(vm.bookLabel(b)) }, Modifier.padding(end = 6.dp))
                    }
                }
            }
            // When collapsed, only the first FIRST_USES filtered uses show. With 12 uses in the
            // chosen book, 5 rows show and the button reads "Show all 12".
            val listed = if (s.showUses) shownUses else shownUses.take(FIRST_USES)
            items(listed, key = { "u:" + it.id }, contentType = WordStudyItemsDefault) { o ->
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)) {
                            append("${vm.bookLabel(VerseId.book(o.id))} ${VerseId.chapter(o.id)}:${VerseId.verse(o.id)}  ")
                        }
                        // Word ranges count from the start of o.text, so they are shifted by the
                        // reference's length, and 1 is added to the inclusive end because
                        // addStyle's end is exclusive. After "John 3:16  " (11 characters), range
                        // 4..7 bolds 15 until 19.
                        val at = length
                        append(o.text)
                        o.words.forEach { addStyle(SpanStyle(fontWeight = FontWeight.Bold), at + it.first, at + it.last + 1) }
                    },
                    Modifier.fillMaxWidth().clickable { onVerse(o.id) }.padding(vertical = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Shown only when the filtered uses exceed FIRST_USES, so a short list has no toggle.
            if (shownUses.size > FIRST_USES) item(contentType = "more") {
                TextButton(onClick = { s.showUses = !s.showUses }) {
                    Text(if (s.showUses) tr("Show fewer") else tr("Show all {0}", shownUses.size))
                }
            }
        }
        if (s.family.isNotEmpty()) {
            item(contentType = "section") { StudyHeading(tr("Related words")) }
            // Tapping a related word adds its number to the trail, which reloads every section for
            // it.
            items(s.family, key = { "f:" + it.first.id }, contentType = WordStudyItemsDefault) { (e, gloss) ->
                Text(
                    "${e.lemma}  ${e.xlit} (${e.id}) — $gloss",
                    Modifier.fillMaxWidth().clickable { s.trail.add(e.id) }.padding(vertical = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Matches an H or G followed by one to four digits, standing as a whole word. "G3534" matches,
 * while "G12345" and "XG12" do not.
 */
private val STRONG_IN_TEXT = Regex("\\b[HG]\\d{1,4}\\b")

/** [text] with the Strong's numbers it names ("from G3534") tappable, each going on along the trail. */
@Composable
private fun strongLinks(text: String, s: WordStudyState): AnnotatedString {
    val style = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary))
    return buildAnnotatedString {
        // at marks where the text not yet copied begins. The text between matches goes in as plain
        // text, and whatever follows the last match is appended at the end.
        var at = 0
        for (m in STRONG_IN_TEXT.findAll(text)) {
            append(text.substring(at, m.range.first))
            // The link pushes the number exactly as matched onto the trail.
            withLink(LinkAnnotation.Clickable(m.value, style) { s.trail.add(m.value) }) { append(m.value) }
            at = m.range.last + 1
        }
        append(text.substring(at))
    }
}
