package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import com.tortabex.app.data.AzData
import com.tortabex.app.data.AzName
import com.tortabex.app.data.AzOthers
import com.tortabex.app.data.BibleMap
import com.tortabex.app.data.Illustration
import com.tortabex.app.data.KindLabels
import com.tortabex.app.data.NameMeanings
import com.tortabex.app.data.Packs
import com.tortabex.app.data.PlacePhotos
import com.tortabex.app.data.PlacesToday
import com.tortabex.app.data.RefLinks
import com.tortabex.app.model.VerseId
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.tortabex.app.data.AzArticle
import com.tortabex.app.data.AzItem
import com.tortabex.app.data.BibleMaps
import com.tortabex.app.data.Illustrations
import com.tortabex.app.data.NameEntry
import com.tortabex.app.data.Passage
import com.tortabex.app.data.PictureSet

/**
 * A Scripture Encyclopedia entry: its illustration and map, the article's paragraphs, its
 * Scripture references, the verses where the subject appears (when it is a name), and a
 * source credit.
 */
@Composable
fun AzArticlePage(vm: StudyViewModel, item: AzItem, modifier: Modifier, onBack: () -> Unit) {
    // Keyed by the entry, so another topic starts with fresh state.
    key(item.key) {
        AzArticleBody(vm, item, modifier, onBack)
    }
}

@Composable
private fun AzArticleBody(vm: StudyViewModel, item: AzItem, modifier: Modifier, onBack: () -> Unit) {
    /** Loaded off the main thread; the language is part of the key so a switch reloads the article. */
    val article by produceState<AzArticle?>(null, item.key, Lang.code) { value = background { loadArticle(vm, item) } }
    // Until the article loads, only the loading text is composed and everything below is skipped,
    // so none of the later state exists yet.
    val loaded = article ?: run {
        Text(tr("Loading…"), modifier = modifier.padding(top = 12.dp))
        return
    }

    /** A cited passage opens the reading preview where the article is shown. */
    var opened by remember { mutableStateOf<Passage?>(null) }
    PassagePopupHost(vm, opened, vm.studyPanel().version) { opened = null }
    val open = { p: Passage -> opened = p }
    val openOther = { to: String -> vm.azPop = to }
    val ctx = vm.ctx

    // A name's verses and its Strong's entry, loaded together off the main thread.
    val name = item.names.firstOrNull()
    // With no name, the value stays null and nothing about mentions is shown.
    val mention by produceState<Pair<NameEntry, List<Int>>?>(null, name?.id) {
        value = name?.let { background { nameEntry(vm, it) } }
    }

    /** An illustration by file name (starting with a digit) or a custom one by name. */
    val illo = remember(loaded.picture, vm.packsChanged) {
        val file = loaded.picture.takeIf { it.isNotEmpty() }
        // An empty picture gives no illustration. A name starting with a digit is looked up as a
        // bundled file.
        file?.let { p -> if (p.first().isDigit()) Illustrations.byFile(ctx, p) else PictureSet.customs.get(ctx, p) }
    }
    val map = remember(loaded.map) { loaded.map.takeIf { it.isNotEmpty() }?.let { BibleMaps.byId(ctx, it) } }

    // The body's paragraphs, one lazy item each.
    val paragraphs = remember(loaded.body) {
        // Paragraphs are split on blank lines, and empty pieces are dropped, so "a\n\n\n\nb" gives
        // two paragraphs.
        loaded.body.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
    }
    // Clearing the sign bit keeps the id non-negative; for example, a hash of -5 becomes
    // 2147483643.
    val anchorDoc = item.key.hashCode() and Int.MAX_VALUE

    // Whether the verse list is expanded; it starts collapsed for each entry.
    val verseOpen = remember(item.key) { mutableStateOf(false) }
    LazyColumn(modifier.testTag("azArticle")) {
        item("head") {
            azHead(loaded, illo, map, onBack, vm, open, openOther, mention)
        }
        items(paragraphs.size, key = { "b$it" }) {
            azBlock(paragraphs, it, open, vm, anchorDoc, openOther)
        }

        // The article's own Scripture references.
        if (loaded.verses.isNotEmpty()) {
            item("verses") {
                azVerses(loaded) { p -> opened = p }
            }
        }

        // Where this name appears in Scripture: a collapsed listing, then the verses themselves.
        mention?.let { (_, verses) ->
            if (verses.isNotEmpty()) {
                item("mentioned") {
                    azMentioned(verseOpen, verses)
                }
            }
            if (verseOpen.value)
                // LazyColumn keys must be unique, so a verse may appear only once in this list.
                // The "v" prefix keeps these keys apart from the paragraph keys.
                items(verses, key = { "v$it" }) { v -> azVerse(v, vm) { p -> opened = p } }
        }
        item("sources") {
            azSources(loaded, name)
        }
    }
}

/**
 * An in-app popup for the topic in [StudyViewModel.azPop], centred in the window; dismissing it
 * clears the topic.
 */
@Composable
fun AzPopupHost(vm: StudyViewModel) {
    val key = vm.azPop ?: return
    // If the cached index has no entry for the topic, the topic is cleared and no popup is shown.
    val item = remember(key) { vm.azCached()?.forKey(key) } ?: run { vm.azPop = null; return }
    Popup(popupPositionProvider = WindowCentre, onDismissRequest = { vm.azPop = null },
        properties = PopupProperties(focusable = true)) {
        Surface(Modifier.widthIn(max = 400.dp).popIn().frosted(16.dp).testTag("azPop"), RoundedCornerShape(16.dp),
            glassFill(MaterialTheme.colorScheme.surfaceContainerHigh),
            MaterialTheme.colorScheme.onSurface, 0.dp, 14.dp.paneShadow(), glassEdge()) {
            azPopContent(item, vm)
        }
    }
}

/** The article for [item]: the A–Z pack's, else one made of what the index's sources say of it. */
private fun loadArticle(vm: StudyViewModel, item: AzItem): AzArticle {
    AzData.article(vm.ctx, item.key)?.let { return it }
    val dictionary = if (item.dictionaries.isEmpty()) emptyList() else AzData.dictionary(vm.ctx)
    val topics = if (item.topics.isEmpty()) emptyList() else vm.study.topics()
    val body = buildList {
        item.names.forEach { if (it.brief.isNotBlank()) add(it.brief) }
        item.aids.forEach { add(it.text) }
        item.dictionaries.forEach { id -> dictionary.firstOrNull { it.id == id }?.let { add(it.body) } }
        item.topics.forEach { id -> topics.firstOrNull { it.id == id }?.let { add(it.body) } }
    }.distinct()
    val sources = buildList {
        if (item.names.isNotEmpty()) add(PaneKind.NAMES.label)
        item.aids.forEach { add(it.kind.label) }
        if (item.dictionaries.isNotEmpty()) add(PaneKind.DICTIONARY.label)
        if (item.topics.isNotEmpty()) add(PaneKind.TOPICS.label)
    }.distinct()
    return AzArticle(
        item.key, item.title, item.categories.joinToString(" · ") { it.labelEn }, "", "", item.summary,
        emptyList(), "", "", body.joinToString("\n\n"), emptyList(), sources.joinToString("; "),
    )
}

/** The person or place [name] with the verses that name it; null when the study data has no such name. */
private fun nameEntry(vm: StudyViewModel, name: AzName): Pair<NameEntry, List<Int>>? =
    vm.study.nameById(name.id)?.let { it to vm.study.nameVerses(it.id) }

/**
 * The head of an article: back, the title with its kind and how to say it, its line, picture and
 * map, its facts, and for a name what it means, what the place is today and which bearer of the
 * name it is.
 */
@Composable
private fun azHead(
    a: AzArticle, illo: Illustration?, map: BibleMap?, onBack: () -> Unit, vm: StudyViewModel,
    open: (Passage) -> Unit, openOther: (String) -> Unit, mention: Pair<NameEntry, List<Int>>?,
) {
    val ctx = vm.ctx
    val link = MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
            Column(Modifier.weight(1f)) {
                Text(a.title, style = MaterialTheme.typography.headlineSmall)
                val under = listOf(KindLabels.of(ctx, a.kind), a.say).filter { it.isNotBlank() }.joinToString(" · ")
                if (under.isNotEmpty()) Text(under, style = MaterialTheme.typography.labelMedium)
            }
        }
        if (a.line.isNotBlank()) Text(a.line, Modifier.padding(vertical = 4.dp), fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodyLarge)
        illo?.let {
            AzPicture(vm, it, Modifier.fillMaxWidth().aspectRatio(it.aspect))
            if (it.caption.isNotBlank()) Text(it.caption, style = MaterialTheme.typography.bodySmall)
        }
        val name = mention?.first
        val photo = remember(name?.uid, vm.packsChanged) {
            name?.let { PlacePhotos.of(ctx, it.uid) }?.takeIf { Packs.hasFile(ctx, it.picture.asset) }
        }
        photo?.let {
            AzPicture(vm, it.picture, Modifier.fillMaxWidth().aspectRatio(it.picture.aspect))
            Text(listOf(it.picture.caption, it.credit).filter { s -> s.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall)
        }
        map?.let {
            BibleMapView(vm, it, null, Modifier.fillMaxWidth(), it.title)
        }
        a.facts.forEach { (label, value) ->
            Row(Modifier.padding(vertical = 2.dp)) {
                Text(label, Modifier.width(120.dp), style = MaterialTheme.typography.labelLarge)
                Text(azLinked(value, vm.bible.books, link, open, openOther), style = MaterialTheme.typography.bodyMedium)
            }
        }
        name?.let { n ->
            val lines = remember(n.uid, a.key, Lang.code) {
                listOfNotNull(
                    NameMeanings.line(ctx, n.name),
                    PlacesToday.of(ctx, n)?.let { tr("Today: {0}", it) },
                    PlacesToday.others(ctx, n.uid)?.takeIf { n.place && it.isNotBlank() }?.let { tr("Also proposed: {0}", it) },
                    vm.azCached()?.forKey(a.key)?.let { AzOthers.line(ctx, it, n) },
                )
            }
            lines.forEach { Text(it, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** Paragraph [i] of the body, its links opening other subjects and its references the passage. */
@Composable
private fun azBlock(paragraphs: List<String>, i: Int, open: (Passage) -> Unit, vm: StudyViewModel, anchorDoc: Int, openOther: (String) -> Unit) {
    val link = MaterialTheme.colorScheme.primary
    val shown = remember(paragraphs[i], link) { azLinked(paragraphs[i], vm.bible.books, link, open, openOther) }
    Text(shown, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodyLarge)
}

/** The article's own Scripture references, each opening its passage. */
@Composable
private fun azVerses(a: AzArticle, onOpen: (Passage) -> Unit) {
    val books = LocalAzBooks.current
    Column {
        Heading(tr("Scripture"))
        a.verses.forEach { ref ->
            val p = remember(ref, books) { RefLinks.find(ref, books).firstOrNull()?.passage }
            Text(ref, (if (p == null) Modifier else Modifier.clickable { onOpen(p) }).padding(horizontal = 16.dp, vertical = 4.dp),
                color = if (p == null) Color.Unspecified else MaterialTheme.colorScheme.primary)
        }
    }
}

/** How many verses name the subject; a tap shows or hides them. */
@Composable
private fun azMentioned(open: MutableState<Boolean>, verses: List<Int>) {
    Column {
        Heading(tr("Where this name appears"))
        Row(Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(trn(verses.size, "In {0} verse", "In {0} verses", verses.size), Modifier.weight(1f))
            Icon(if (open.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, if (open.value) tr("Hide") else tr("Show"))
        }
    }
}

/** One verse that names the subject, with its reference; a tap opens it. */
@Composable
private fun azVerse(v: Int, vm: StudyViewModel, onOpen: (Passage) -> Unit) {
    val (b, c, n) = Triple(VerseId.book(v), VerseId.chapter(v), VerseId.verse(v))
    val text = remember(v, vm.activeVersion) { vm.verseTextNow(vm.activeVersion, v) }
    ListItem(
        overlineContent = { Text("${vm.bookTitle(b)} $c:$n") },
        headlineContent = { Text(text, style = MaterialTheme.typography.bodyMedium) },
        modifier = Modifier.clickable { onOpen(Passage(b, c, n, c, n)) },
    )
}

/** Where the article comes from, and for a name where its verses come from. */
@Composable
private fun azSources(a: AzArticle, name: AzName?) {
    Column(Modifier.padding(top = 12.dp, bottom = 24.dp)) {
        if (a.sources.isNotBlank()) Text(tr("Sources: {0}", a.sources), style = MaterialTheme.typography.bodySmall)
        name?.let { Text(tr("Verses naming {0}: those tagged with the name's Strong's number.", it.name), style = MaterialTheme.typography.bodySmall) }
    }
}

/** The popup's content: the subject's title, kinds and summary, and a way to its article. */
@Composable
private fun azPopContent(item: AzItem, vm: StudyViewModel) {
    Column(Modifier.padding(20.dp)) {
        Text(item.title, style = MaterialTheme.typography.titleLarge)
        Text(item.categories.joinToString(" · ") { it.label }, style = MaterialTheme.typography.labelMedium)
        if (item.summary.isNotBlank()) Text(item.summary, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = {
            vm.azPop = null
            open(vm, item)
        }, Modifier.testTag("azPopOpen")) { Text(tr("Read the article")) }
    }
}
