package com.tortabex.app.ui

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
