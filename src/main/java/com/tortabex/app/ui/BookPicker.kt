/*
 * Runs a go-to dialog with three levels, chosen by two nullable states. With no book set it shows
 * tabs for books in Bible order, books by date, and bookmarks. With a book but no chapter it shows
 * the chapter grid, and with both it shows the verse grid. Setting or clearing these states is the
 * only way to move between levels. A book with one chapter skips the chapter grid: picking it sets
 * chapter 1 at once, and going back from its verses clears both states. Marks, read chapters and
 * layers load in the background and reach the cells through small holder classes. Choosing a verse
 * or bookmark moves the panel, opens the Bible door and closes the dialog.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tortabex.app.model.BookInfo
import com.tortabex.app.model.Bookmark
import com.tortabex.app.model.Layer
import com.tortabex.app.model.Verse
import com.tortabex.app.model.VerseId

/** The picker's tabs, in the order [BookPickerDialog]'s initialTab counts them. */
internal val bookPickerTabs = listOf(trKey("Books"), trKey("By date"), trKey("Bookmarks"))

/**
 * Goes to a place: the books (in the Bible's order or by the time they were written, or the
 * bookmarks), then a book's chapters, then its verses; choosing a verse shows it on the Bible door
 * in the panel being read. Each cell shows the person's marks there, read chapters are ticked, and
 * the place being read stands out.
 */
@Composable
internal fun BookPickerDialog(vm: StudyViewModel, initialTab: Int = 0, onDismiss: () -> Unit) {
    val panelIndex = vm.activePanel
    // If the active panel index has no panel, nothing is drawn.
    val panel = vm.panels.getOrNull(panelIndex) ?: return
    val hereBook = panel.book
    val hereChapter = panel.chapter
    val version = panel.version
    val bookState = remember { mutableStateOf<Int?>(null) }
    val chapterState = remember { mutableStateOf<Int?>(null) }
    // An `initialTab` outside the tab list is clamped to the nearest tab.
    var tab by remember { mutableIntStateOf(initialTab.coerceIn(bookPickerTabs.indices)) }
    // Null until loaded. Cells show no marks until then, and recompose when it arrives.
    val markers = produceState<MarkerIndex?>(null) { value = background { MarkerIndex.load(vm.user) } }
    val readChapters = produceState(emptySet<Int>()) { value = background { vm.user.readChapters() } }
    val layers by produceState(emptyList<Layer>()) { value = background { vm.user.layers() } }
    // Typed as nullable ids, so they can be matched directly against `MarkLayerId` values in the
    // verse grid.
    val visible = remember(layers) { layers.filter { it.visible }.map<_, Long?> { it.id } }
    // Masking keeps the low 32 bits as a positive ARGB value. For example, the Int colour
    // 0xFF336699 is negative, but masked it becomes the Long 0xFF336699.
    val colors = remember(layers) { layers.associate { it.id to (it.color.toLong() and 0xFFFFFFFFL) } }
    // Uses the books of the panel's version, and falls back to `vm.bible.books` if reading that
    // version throws.
    val books = remember(version) { runCatching { vm.text(version).books }.getOrNull() ?: vm.bible.books }
    // A verse picked from the Home door is shown on the Bible door.
    val picked = remember(onDismiss) { { vm.openDoor(Door.BIBLE); onDismiss() } }

    val b = bookState.value
    val c = chapterState.value
    // `info` is null when no book is picked, or when the picked id is not in this version's list;
    // either way the book tabs show.
    val info = b?.let { n -> books.firstOrNull { it.id == n } }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.widthIn(max = 760.dp).fillMaxWidth(0.94f).fillMaxHeight(0.9f), RoundedCornerShape(16.dp)) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        // In the verse grid, the back button is built once per book and drawn at
                        // once.
                        info != null && c != null -> remember(info) { ChapterBackButton(info, chapterState, bookState) }()
                        // In the chapter grid, back returns to the books.
                        info != null -> IconButton(onClick = { bookState.value = null }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back"))
                        }
                    }
                    val title = when {
                        info == null -> tr("Go to")
                        c == null -> vm.bookTitle(info.id)
                        else -> "${vm.bookTitle(info.id)} $c"
                    }
                    Text(title, Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.titleLarge)
                    // Only records the book in `vm.introBook`; the picker stays open.
                    if (info != null) IconButton(onClick = { vm.introBook = info.id }) {
                        Icon(Icons.Outlined.Info, PaneKind.INTRO.label)
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("Close")) }
                }
                HorizontalDivider()
                when {
                    info == null -> {
                        PrimaryTabRow(selectedTabIndex = tab) {
                            bookPickerTabs.forEachIndexed { i, name ->
                                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(tr(name)) })
                            }
                        }
                        if (tab == 2) BookmarkList(vm, panelIndex, picked)
                        else LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.fillMaxSize(), contentPadding = gridPadding) {
                            // By date, each era's ids are matched to this version's books, and ids
                            // the version lacks are dropped. Otherwise the testaments are split by
                            // id: up to 39 is Old, 40 and above is New.
                            val sections = if (tab == 1) BooksByDate.getEras().map { era ->
                                BookSection("${tr(era.name)} · ${tr(era.dates)}", era.books.mapNotNull { (id, date) ->
                                    books.firstOrNull { it.id == id }?.let { it to date }
                                })
                            } else listOf(
                                BookSection(tr("Old Testament"), books.filter { it.id <= 39 }.map { it to null }),
                                BookSection(tr("New Testament"), books.filter { it.id >= 40 }.map { it to null }),
                            )
                            for ((label, items) in sections) {
                                sectionLabel(label)
                                val cell = BookGridItem(items, vm, hereBook, markers, visible, colors, bookState, chapterState)
                                // Keys join the section label and book id, so each item key is
                                // built from its section as well as its book.
                                items(items.size, key = { "$label ${items[it].first.id}" }) { i -> cell(this, i, null, 0) }
                            }
                        }
                    }
                    c == null -> {
                        val chapters = remember(info) { (1..info.chapters).toList() }
                        val chGrid = rememberLazyGridState()
                        // Runs once for each book opened, with the chapter grid's state, and again
                        // only if `b` changes.
                        LaunchedEffect(b) { chapterScrollEffect(b, hereBook, hereChapter, chGrid) }
                        val cell = BookPickerChapterCell(chapters, info, b, hereBook, hereChapter, markers, visible, colors, readChapters, chapterState)
                        LazyVerticalGrid(GridCells.Adaptive(56.dp), Modifier.fillMaxSize(), chGrid, gridPadding) {
                            items(chapters.size, key = { chapters[it] }) { i -> cell(this, i, null, 0) }
                        }
                    }
                    else -> {
                        // Read once here, so the grid's cells and their count come from the same list.
                        val verses = produceState<List<Verse>?>(null, version, b, c) { value = background { vm.text(version).chapter(b, c) } }.value
                        // The layers with ink or highlights on each verse of the chapter.
                        val byVerse by produceState(emptyMap<Int, List<Long?>>(), b, c, version) {
                            // Ink, the first list of margin marks and highlight entries all become
                            // verse-to-layer pairs, then are grouped by verse. A verse marked
                            // twice on one layer lists that layer twice.
                            value = background {
                                val (ink, highlights) = vm.user.loadText(version, b, c)
                                (ink.map { it.verse to it.layerId } + vm.user.loadMargin(b, c).first.map { it.verse to it.layerId } +
                                    highlights.flatMap { h -> h.entries.map { it.verse to h.layerId } })
                                    .groupBy({ it.first }, { it.second })
                            }
                        }
                        // Drops marks on hidden layers. A verse whose marks are all hidden keeps
                        // an empty list.
                        val shown = remember(byVerse, visible) { byVerse.mapValues { (_, ids) -> ids.filter { it in visible } } }
                        // An empty list means the chapter loaded with no verses, so a message
                        // explains it. Null means still loading, and nothing is shown.
                        if (verses?.isEmpty() == true) Text(tr("This chapter's verses aren't on this device"), Modifier.padding(24.dp))
                        if (verses.isNullOrEmpty()) return@Column
                        val cell = BookPickerVerseCell(verses, shown, b, c, info, vm, panelIndex, picked, markers, colors)
                        LazyVerticalGrid(GridCells.Adaptive(56.dp), Modifier.fillMaxSize(), contentPadding = gridPadding) {
                            items(verses.size, key = { verses[it].verse }) { i -> cell(this, i, null, 0) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Back button of the chapter grid. It clears the selected chapter, and also the book
 * when the book has only one chapter.
 */
private class ChapterBackButton(
    private val info: BookInfo,
    private val chapterState: MutableState<Int?>,
    private val bookState: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClick = remember(info) {
            {
                chapterState.value = null
                if (info.chapters == 1) {
                    bookState.value = null
                }
            }
        }
        IconButton(onClick = onClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}

/**
 * Draws one book cell of a section from the shared dialog state. It is called from each grid item
 * with its index.
 */
private class BookGridItem(
    private val items: List<Pair<BookInfo, String?>>,
    private val vm: StudyViewModel,
    private val hereBook: Int,
    private val markersState: State<MarkerIndex?>,
    private val visible: List<Long?>,
    private val colors: Map<Long, Long?>,
    private val bookState: MutableState<Int?>,
    private val chapterState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer?, changed: Int) {
        val (bk, date) = items[index]
        // Read during composition, so the cell recomposes when the markers finish loading. `marks`
        // stays null until then.
        val markerIndex = markersState.value
        val marks = markerIndex?.let { idx ->
            bookPickerMarks(colors, idx.layers(visible, bk.id), idx.hasNote(bk.id))
        }
        val title = vm.bookTitle(bk.id)
        val dateText = date?.let { tr(it) }
        val isHere = bk.id == hereBook
        // Remembered per book, so the same click object is kept across recompositions.
        val onClick = remember(bk) { BookPickerBookClick(bk, bookState, chapterState) }
        GridCell(title, marks, null, false, isHere, dateText, onClick)
    }
}

/**
 * Picks a book. For a one-chapter book it also picks chapter 1, so the verse grid opens directly.
 */
private class BookPickerBookClick(
    private val bk: BookInfo,
    private val pickedBook: MutableState<Int?>,
    private val pickedChapter: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setBookValue(pickedBook, bk.id)
        if (bk.chapters == 1) {
            setChapterValue(pickedChapter, 1)
        }
    }
}

/** Sets the book the picker shows; null goes back to the books. */
internal fun setBookValue(book: MutableState<Int?>, value: Int?) {
    book.value = value
}

/** Sets the chapter the picker shows; null goes back to the book's chapters. */
internal fun setChapterValue(chapter: MutableState<Int?>, value: Int?) {
    chapter.value = value
}

private val gridPadding = PaddingValues(8.dp)

/** A heading across the whole grid. */
private fun LazyGridScope.sectionLabel(label: String) {
    // The heading spans every column of its row, whatever the adaptive column count.
    item(key = label, span = { GridItemSpan(maxLineSpan) }) { SectionLabel(label) }
}

/** The heading of a group of books in the picker. */
@Composable
internal fun SectionLabel(label: String) {
    Text(label, Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary)
}

/** A group of books in the picker under its heading [label], each book with the date it was written (by date) or null. */
internal data class BookSection(val label: String, val books: List<Pair<BookInfo, String?>>)

/** A mark on a verse as the verse grid lists them: the id of the layer it is on. */
internal typealias MarkLayerId = Long?

/** The bookmarks, newest first, each with its verse; choosing one goes there. */
@Composable
private fun BookmarkList(vm: StudyViewModel, panelIndex: Int, onPicked: () -> Unit) {
    /**
     * If the panel index has no panel, the active version is used.
     */
    val version = vm.panels.getOrNull(panelIndex)?.version ?: vm.activeVersion
    val marks by produceState<List<Pair<Bookmark, String>>?>(null, version) {
        value = background {
            // Each bookmark is paired with its verse text in the background, and the list is
            // redone when the version changes.
            vm.user.bookmarks().map { it to vm.verseTextNow(version, VerseId.of(it.book, it.chapter, it.verse)) }
        }
    }
    /**
     * Nothing is drawn while loading; an empty list gets a message instead.
     */
    val list = marks ?: return
    if (list.isEmpty()) {
        Text(tr("No bookmarks yet"), Modifier.padding(24.dp), style = MaterialTheme.typography.bodyLarge)
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(list, key = { it.first.id }) { (mark, text) ->
            ListItem(
                headlineContent = { Text("${vm.bookLabel(mark.book)} ${mark.chapter}:${mark.verse}") },
                supportingContent = { Text(text, maxLines = 2) },
                overlineContent = mark.folder.takeIf { it.isNotEmpty() }?.let { f -> { Text(f) } },
                modifier = Modifier.clickable {
                    // Moves the given panel, then `onPicked` opens the Bible door and closes the
                    // dialog.
                    vm.goTo(panelIndex, mark.book, mark.chapter, mark.verse)
                    onPicked()
                },
            )
        }
    }
}

/**
 * One cell of the picker: its label (a book, chapter or verse), the date under a book in time
 * order, a tick when the chapter was read, the person's layer colours and a dot for a note. The
 * place being read is filled in. [spokenName] is what a screen reader says.
 */
@Composable
internal fun GridCell(
    label: String,
    markerColors: Marks?,
    spokenName: String?,
    haveRead: Boolean = false,
    current: Boolean = false,
    date: String? = null,
    onClick: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    val read = tr("Read")
    Surface(
        onClick = onClick,
        modifier = Modifier.padding(3.dp).fillMaxWidth().heightIn(min = 44.dp).semantics(mergeDescendants = true) {
            spokenName?.let { contentDescription = it }
            if (haveRead) stateDescription = read
            selected = current
        },
        shape = RoundedCornerShape(8.dp),
        color = if (current) c.primaryContainer else c.surfaceVariant,
        contentColor = if (current) c.onPrimaryContainer else c.onSurfaceVariant,
    ) {
        Box(Modifier.padding(horizontal = 6.dp, vertical = 8.dp)) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center, maxLines = 2)
                date?.let { Text(it, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center, maxLines = 1) }
            }
            // The tick goes top-left, the note dot top-right, and the layer colours along the
            // bottom.
            if (haveRead) Icon(Icons.Filled.Check, null, Modifier.align(Alignment.TopStart).size(12.dp), tint = c.primary)
            if (markerColors?.note == true) Box(Modifier.align(Alignment.TopEnd).size(6.dp).background(c.tertiary, CircleShape))
            if (!markerColors?.colors.isNullOrEmpty()) Row(
                Modifier.align(Alignment.BottomCenter).padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The check above means `markerColors` is not null here.
                markerColors!!.colors.forEach { Box(Modifier.size(10.dp, 3.dp).background(it, CircleShape)) }
            }
        }
    }
}
