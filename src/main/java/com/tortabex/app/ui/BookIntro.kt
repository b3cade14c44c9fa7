/*
 * Gathers what the bundled helps say about a book and shows it either in a dialog over the page or
 * as a study pane. `bookIntro` builds a `BookIntro` from the era lists, the per-chapter
 * backgrounds and the chapter glances. `BookIntroContent` loads that off the main thread and draws
 * it, with only the title shown until the load finishes. Every chapter, reference or start button
 * it shows leads to the same `go` step: move the active panel, open the Bible door, then tell the
 * caller. `LinkedText` makes references tappable by turning a tap into a character offset and
 * finding the link range that holds it.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tortabex.app.data.Background
import com.tortabex.app.data.ChapterGlance
import com.tortabex.app.data.Glance
import com.tortabex.app.data.Passage
import com.tortabex.app.data.ReadingHelps
import com.tortabex.app.data.RefLinks

/** What the bundled helps say of a book: when it was written, its background, and its chapters at a glance. */
internal class BookIntro(
    val era: BooksByDate.Era?,
    val date: String?,
    val backgrounds: List<Background>,
    val chapters: List<Pair<Int, ChapterGlance>>,
)

/**
 * The era is the first one that lists the book. Its date is taken from that era's own entry, so
 * the `first` call below finds a match whenever the era is not null.
 */
internal fun StudyViewModel.bookIntro(book: Int): BookIntro {
    val era = BooksByDate.getEras().firstOrNull { e -> e.books.any { it.first == book } }
    /**
     * A book with zero chapters gives an empty range, and then both the background and glance
     * lists come out empty.
     */
    val chapters = 1..bible.book(book).chapters
    return BookIntro(
        era,
        era?.books?.first { it.first == book }?.second,
        chapters.flatMap { ReadingHelps.backgrounds(ctx, book, it) }.distinct(),
        chapters.mapNotNull { c -> Glance.get(ctx, book, c)?.let { c to it } },
    )
}

/**
 * The introduction to [book]; [onDismiss] says whether the person went to a place from it, so
 * the dialog it was opened over closes too.
 */
@Composable
fun BookIntroDialog(vm: StudyViewModel, book: Int, onDismiss: (navigated: Boolean) -> Unit) {
    // Tapping outside or pressing back reports false, since nothing was navigated to. Turning off
    // the platform width lets the Surface's own width limits apply.
    Dialog(onDismissRequest = { onDismiss(false) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.widthIn(max = 560.dp).fillMaxWidth(0.92f).heightIn(max = 640.dp), RoundedCornerShape(16.dp)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(PaneKind.INTRO.label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // If the active panel shows another book, it is first moved to that book's
                    // 1:1, because the intro pane takes its book from the panel. Reporting true
                    // then closes the dialog this one was opened over.
                    IconButton(onClick = {
                        if (vm.panels.getOrNull(vm.activePanel)?.book != book) vm.goTo(vm.activePanel, book, 1, 1)
                        vm.openStudy(PaneKind.INTRO)
                        onDismiss(true)
                    }) { Icon(Icons.AutoMirrored.Filled.OpenInNew, tr("Beside the page")) }
                    IconButton(onClick = { onDismiss(false) }) { Icon(Icons.Filled.Close, tr("Close")) }
                }
                HorizontalDivider()
                // Any navigation from inside the content counts as navigated, so both dialogs
                // close.
                BookIntroContent(vm, book) { onDismiss(true) }
            }
        }
    }
}

/** The introduction pane: the book of [panel]. */
@Composable
internal fun IntroPane(vm: StudyViewModel, panel: PanelState) = BookIntroContent(vm, panel.book) {}

/** The introduction itself; a chapter or reference tapped goes there, then [onNavigated]. */
@Composable
private fun BookIntroContent(vm: StudyViewModel, book: Int, onNavigated: () -> Unit) {
    // Null until the background load ends. Keying on `book` reloads it when the book changes.
    val intro by produceState<BookIntro?>(null, book) { value = background { vm.bookIntro(book) } }
    // The order is fixed: the panel is moved before the Bible door opens, and only then is the
    // caller told, so it can close its dialogs.
    val go = { b: Int, c: Int, v: Int ->
        vm.goTo(vm.activePanel, b, c, v)
        vm.openDoor(Door.BIBLE)
        onNavigated()
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(vm.bookTitle(book), style = MaterialTheme.typography.headlineSmall)
        // Until the intro is loaded, only the title is drawn.
        val i = intro ?: return@Column
        val chapters = vm.bible.book(book).chapters
        Text(trn(chapters, "{0} chapter", "{0} chapters", chapters), style = MaterialTheme.typography.bodyMedium)
        i.era?.let { era ->
            Text(tr("Written {0}", tr(i.date ?: era.dates)), style = MaterialTheme.typography.bodyMedium)
            Text(tr("Period: {0} ({1})", tr(era.name), tr(era.dates)), style = MaterialTheme.typography.bodyMedium)
        }
        for (bg in i.backgrounds) {
            Text(tr(bg.label), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            LinkedText(vm, bg.text) { p -> go(p.book, p.chapter, p.verse) }
        }
        // The heading appears only when at least one chapter has a glance.
        if (i.chapters.isNotEmpty()) Text(tr("The chapters at a glance"), style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary)
        // Tapping a chapter opens it at its key verse rather than at verse 1.
        for ((c, g) in i.chapters) Column(Modifier.fillMaxWidth().clickable { go(book, c, g.keyVerse) }.padding(vertical = 4.dp)) {
            Text("$c · ${g.title}", style = MaterialTheme.typography.bodyLarge)
            Text(g.summary, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(onClick = { go(book, 1, 1) }) { Text(tr("Start reading {0}", vm.bookTitle(book))) }
    }
}

/** [text] with its Bible references as links; tapping one hands its passage to [onRef]. */
@Composable
private fun LinkedText(vm: StudyViewModel, text: String, onRef: (Passage) -> Unit) {
    val books = vm.bible.books
    // References are found once per text. Keying the pointer input on `links` restarts the tap
    // handler when they change.
    val links = remember(text) { RefLinks.find(text, books) }
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        remember(text) { text.linkedText(books) },
        Modifier.pointerInput(links) {
            detectTapGestures { at ->
                val o = layout?.getOffsetForPosition(at) ?: return@detectTapGestures
                links.firstOrNull { o in it.start until it.end }?.let { onRef(it.passage) }
            }
        },
        style = MaterialTheme.typography.bodyMedium,
        onTextLayout = { layout = it },
    )
}
