package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import com.tortabex.app.data.AzCategory
import com.tortabex.app.data.AzData
import com.tortabex.app.data.AzItem
import com.tortabex.app.data.BibleAZ
import com.tortabex.app.data.Illustration
import com.tortabex.app.data.Illustrations
import com.tortabex.app.data.Packs
import com.tortabex.app.data.Passage
import com.tortabex.app.data.PictureSet
import com.tortabex.app.data.RefLinks
import com.tortabex.app.data.StudyEntry
import com.tortabex.app.model.BookInfo
import com.tortabex.app.platform.Pictures
import okio.Buffer

/** The books of the Bible that an article's references are read against. */
internal val LocalAzBooks = staticCompositionLocalOf<List<BookInfo>> { emptyList() }

/**
 * The Bible A–Z pane: a search field, the categories and the two reference books to look in, then
 * the subjects of the panel's chapter and the A to Z listing; a row opens its article. The open
 * article is [StudyViewModel.azItem].
 */
@Composable
internal fun AzPane(vm: StudyViewModel, panel: PanelState) {
    val query = remember { mutableStateOf("") }
    var category by remember { mutableStateOf<AzCategory?>(null) }
    // DICTIONARY or TOPICS: that reference book's lookup list instead of the A to Z.
    var book by remember { mutableStateOf<PaneKind?>(null) }
    vm.azItem?.let { item ->
        CompositionLocalProvider(LocalAzBooks provides vm.bible.books) {
            AzArticlePage(vm, item, Modifier.fillMaxSize().padding(horizontal = 12.dp)) { vm.azItem = null }
        }
        return
    }
    val index by produceState(vm.azCached(), vm.packsChanged, Lang.code) { value = AzIndexLoader(vm)(this) }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            query.value, { query.value = it }, Modifier.fillMaxWidth().padding(12.dp).testTag("azSearch"),
            placeholder = { Text(if (book == null) tr("Search the A to Z") else tr("Search the {0}", book!!.label)) },
            leadingIcon = { Icon(Icons.Filled.Search, null) }, singleLine = true,
        )
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            AzCategory.entries.forEach { c ->
                FilterChip(book == null && category == c, onClick = {
                    book = null
                    category = if (category == c) null else c
                }, label = { Text(c.label) }, modifier = Modifier.padding(end = 6.dp))
            }
            VerticalDivider(Modifier.height(24.dp).padding(horizontal = 6.dp))
            listOf(PaneKind.DICTIONARY, PaneKind.TOPICS).forEach { k ->
                FilterChip(book == k, onClick = { book = if (book == k) null else k },
                    label = { Text(k.label) }, modifier = Modifier.padding(end = 6.dp))
            }
        }
        val i = index
        when {
            book == PaneKind.DICTIONARY -> Lookup(vm, { q -> lookIn(AzData.dictionary(vm.ctx), q) },
                { id -> AzData.dictionary(vm.ctx).firstOrNull { it.id == id } }, query) { id, index -> index.forDictionary(id) }
            book == PaneKind.TOPICS -> Lookup(vm, { q -> lookIn(vm.study.topics(), q) },
                { id -> vm.study.topics().firstOrNull { it.id == id } }, query) { id, index -> index.forTopic(id) }
            i == null -> Text(tr("Loading…"), Modifier.padding(16.dp))
            else -> AzListing(vm, panel, i, query.value, category)
        }
    }
}

/** The entries whose headword holds [q], then those whose text does; all of them for a blank query. */
private fun lookIn(entries: List<StudyEntry>, q: String): List<StudyEntry> {
    val t = q.trim()
    if (t.isEmpty()) return entries
    val (named, said) = entries.filter { it.title.contains(t, true) || it.body.contains(t, true) }
        .partition { it.title.contains(t, true) }
    return named + said
}

/**
 * The subjects of the panel's chapter (when nothing is searched), then the entries of [category]
 * that match [query], or all of them.
 */
@Composable
private fun AzListing(vm: StudyViewModel, panel: PanelState, index: BibleAZ.Index, query: String, category: AzCategory?) {
    // Null until loaded: the list waits for them, so it opens at its top with them in it.
    val subjects by produceState<List<Suggestion>?>(null, index, panel.version, panel.book, panel.chapter) {
        value = background {
            val from = tr("In {0} {1}", vm.bookTitle(panel.book), panel.chapter)
            ChapterSubjectsLoader(vm, panel, index)(this).map { Suggestion(it, from, AzData.article(vm.ctx, it.key)?.picture?.ifEmpty { null }) }
        }
    }
    val found by produceState<List<AzItem>?>(null, index, query) {
        value = if (query.isBlank()) null else AzMatchesSearch(vm, query)(this)
    }
    val here = subjects?.filter { category == null || category in it.item.categories } ?: return
    val list = found?.filter { category == null || category in it.categories } ?: index.search("", category)
    LazyColumn(Modifier.fillMaxSize().testTag("azList")) {
        if (query.isBlank() && here.isNotEmpty()) {
            item("subjectsHead") { SubjectListHeader(vm, panel, this) }
            items(here, key = { "s:" + it.item.key }) { s -> SuggestionRow(vm, s) }
        }
        item("head") { CategoryHeader(category, this) }
        items(list, key = { it.key }) { item ->
            AzRow(item, Modifier.clickable { OpenAzItemMenuAction(vm, item)() })
        }
        if (list.isEmpty()) item("none") { Text(tr("Nothing found"), Modifier.padding(16.dp)) }
    }
}

@Composable
private fun AzRow(item: AzItem, modifier: Modifier) {
    ListItem(
        headlineContent = { Text(item.title) },
        supportingContent = item.summary.takeIf { it.isNotBlank() }?.let { s -> { Text(s, maxLines = 2, overflow = TextOverflow.Ellipsis) } },
        modifier = modifier,
    )
}

/** A subject of the open chapter: its picture when there is one, its title, kinds and summary. */
@Composable
private fun SuggestionRow(vm: StudyViewModel, s: Suggestion) {
    val illo = remember(s.picture, vm.packsChanged) { s.picture?.let { azIllustration(vm, it) } }
    ListItem(
        headlineContent = { Text(s.item.title) },
        overlineContent = { Text(s.item.categories.joinToString(" · ") { it.label }) },
        supportingContent = { Text(s.item.summary, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        leadingContent = illo?.let { { AzPicture(vm, it, Modifier.size(56.dp)) } },
        modifier = Modifier.clickable { OpenAzItemAction(vm, s.item)() }.testTag("azSubject"),
    )
}

/**
 * Opens [item]'s article in the Bible A–Z pane of the open tab, bringing the pane up over the study
 * that shows there.
 */
internal fun open(vm: StudyViewModel, item: AzItem) {
    vm.azItem = item
    vm.tabs.getOrNull(vm.activeTab)?.studies?.apply {
        if (lastOrNull() != PaneKind.AZ) {
            remove(PaneKind.AZ)
            add(PaneKind.AZ)
        }
    }
}

/**
 * A reference book's lookup: the entries [search] finds for the typed [query]; a tap opens one,
 * with its text and a way to its entry in the A to Z ([inAz]).
 */
@Composable
private fun Lookup(
    vm: StudyViewModel,
    search: (String) -> List<StudyEntry>,
    load: (Long) -> StudyEntry?,
    query: MutableState<String>,
    inAz: (Long, BibleAZ.Index) -> AzItem?,
) {
    var opened by remember { mutableStateOf<Long?>(null) }
    opened?.let { id ->
        LookupEntry(vm, id, load, inAz) { opened = null }
        return
    }
    val results by produceState(emptyList<StudyEntry>(), query.value) { value = background { lookupResults(search, query) } }
    LazyColumn(Modifier.fillMaxSize().testTag("lookup")) {
        items(results.size, key = LookupItemKey({ (it as StudyEntry).id }, results),
            contentType = LookupItemContentType(LookupNullContentType, results)) { i ->
            val e = results[i]
            ListItem(
                headlineContent = { Text(e.title) },
                supportingContent = { Text(e.body, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                modifier = Modifier.clickable(onClick = LookupEntryOpenAction({ opened = it }, e)),
            )
        }
        if (results.isEmpty()) item { Text(tr("Nothing found"), Modifier.padding(16.dp)) }
    }
}

/** One reference-book entry: its headword and text, its references opening in the panel. */
@Composable
private fun LookupEntry(vm: StudyViewModel, id: Long, load: (Long) -> StudyEntry?, inAz: (Long, BibleAZ.Index) -> AzItem?, onBack: () -> Unit) {
    val entry by produceState<StudyEntry?>(null, id) { value = background { ArticleEntryLoader(load, id)(this) } }
    val index by produceState(vm.azCached()) { value = vm.azIndex() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
            Text(entry?.title.orEmpty(), style = MaterialTheme.typography.headlineSmall)
        }
        entry?.let { e ->
            SelectionContainer {
                Text(azLinked(e.body, vm.bible.books, MaterialTheme.colorScheme.primary, { p -> goToPassage(vm, p) }) { vm.azPop = it },
                    style = MaterialTheme.typography.bodyLarge)
            }
            index?.let { inAz(e.id, it) }?.let { item ->
                TextButton(onClick = { open(vm, item) }) { Text(tr("{0} in the A to Z", item.title)) }
            }
        }
    }
}

/** Shows passage [p] in the panel being read. */
internal fun goToPassage(vm: StudyViewModel, p: Passage) = vm.goTo(vm.activePanel, p.book, p.chapter, p.verse)

/** The illustration a picture name stands for: an illustration file (starting with a digit) or a customs picture. */
internal fun azIllustration(vm: StudyViewModel, p: String): Illustration? =
    if (p.first().isDigit()) Illustrations.byFile(vm.ctx, p) else PictureSet.customs.get(vm.ctx, p)

/** A picture from the pictures pack, shown once it has loaded; nothing when it can't be read. */
@Composable
internal fun AzPicture(vm: StudyViewModel, illo: Illustration, modifier: Modifier) {
    val bitmap by produceState<ImageBitmap?>(null, illo.asset) {
        value = background {
            runCatching {
                val bytes = Buffer().also { b -> Packs.open(vm.ctx, illo.asset).use { b.writeAll(it) } }.readByteArray()
                Pictures.decode(bytes, 1100)
            }.getOrNull()
        }
    }
    bitmap?.let { Image(it, illo.caption, modifier) }
}

private val TOKEN = Regex("""\[\[([^|\]]*)\|([^\]]*)]]|[*_]([^*_]+)[*_]""")

/**
 * [text] as shown in the A to Z: `[[key|label]]` links show their label and open [onTopic] with the
 * key, Bible references open [onRef], and `*emphasis*` is set in italics.
 */
internal fun azLinked(text: String, books: List<BookInfo>, link: Color, onRef: (Passage) -> Unit, onTopic: (String) -> Unit): AnnotatedString {
    val plain = StringBuilder()
    val topics = ArrayList<Triple<Int, Int, String>>()
    val italics = ArrayList<IntRange>()
    var at = 0
    for (m in TOKEN.findAll(text)) {
        plain.append(text, at, m.range.first)
        val start = plain.length
        if (m.groups[1] != null) {
            plain.append(m.groupValues[2])
            topics += Triple(start, plain.length, m.groupValues[1])
        } else {
            plain.append(m.groupValues[3])
            italics += start until plain.length
        }
        at = m.range.last + 1
    }
    plain.append(text, at, text.length)
    val shown = plain.toString()
    val style = TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline))
    return buildAnnotatedString {
        append(shown)
        italics.forEach { addStyle(SpanStyle(fontStyle = FontStyle.Italic), it.first, it.last + 1) }
        topics.forEach { (from, to, key) -> addLink(LinkAnnotation.Clickable("az:$key", style) { onTopic(key) }, from, to) }
        // A reference inside a topic link's label stays part of that link.
        RefLinks.find(shown, books).filter { r -> topics.none { r.start < it.second && it.first < r.end } }.forEach { r ->
            addLink(LinkAnnotation.Clickable("ref:${r.start}", style) { onRef(r.passage) }, r.start, r.end)
        }
    }
}
