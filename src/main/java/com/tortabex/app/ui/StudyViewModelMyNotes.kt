package com.tortabex.app.ui

import com.tortabex.app.model.Sketch
import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.SqlCursor
import kotlinx.coroutines.CoroutineScope

/** One row of the My notes list: [item], and its place in words ("John 3:16–17"). */
class NotesListItem internal constructor(internal val item: MineItem, val place: String)

/** Your things of [kind] in the store, in [sort] order, each with its place. */
internal fun StudyViewModel.mine(kind: MineList, sort: MineSort): List<NotesListItem> {
    fun wanted(k: MineList) = kind == MineList.ALL || kind == k
    val items = buildList {
        if (wanted(MineList.BOOKMARKS)) user.bookmarks().forEach { b ->
            add(MineItem(MineList.BOOKMARKS, "b${b.id}", b.book, b.chapter, b.verse, b.verse, b.folder, b.created, bookmark = b))
        }
        if (wanted(MineList.HIGHLIGHTS)) user.highlights().forEach { h ->
            add(MineItem(MineList.HIGHLIGHTS, "h${h.id}", h.book, h.chapter, h.verses.first, h.verses.last, "", h.created,
                color = h.color, layer = h.layerId, highlight = h))
        }
        if (wanted(MineList.NOTES)) {
            rows("SELECT book, chapter, verse, end_verse, text, modified FROM notes") {
                MineItem(MineList.NOTES, "n${getInt(0)}.${getInt(1)}.${getInt(2)}", getInt(0), getInt(1), getInt(2), getInt(3),
                    getString(4)!!, getLong(5), typedNote = true)
            }.let(::addAll)
            // Text boxes on Bible pages and sketch pages; those on study panes have no place to open.
            rows("SELECT id, book, chapter, text, modified, color, layer_id FROM margin_texts WHERE book >= 1") {
                MineItem(MineList.NOTES, "t${getLong(0)}", getInt(1), getInt(2), 0, 0, getString(3)!!, getLong(4),
                    color = getInt(5), layer = getLong(6))
            }.let(::addAll)
        }
        // A sketch page is known by what was put on it; it was last changed when its newest thing was.
        if (wanted(MineList.SKETCHES)) rows(
            "SELECT book, MAX(modified) FROM (SELECT book, modified FROM strokes UNION ALL SELECT book, modified FROM margin_texts " +
                "UNION ALL SELECT book, modified FROM margin_images UNION ALL SELECT ? + id, modified FROM sketches) WHERE book >= ? GROUP BY book",
            "${Sketch.SKETCH_BOOK}", "${Sketch.SKETCH_BOOK}",
        ) { sketchOf(getInt(0)).let { s -> MineItem(MineList.SKETCHES, "s${getInt(0)}", getInt(0), 1, 0, 0, s?.name.orEmpty(), getLong(1), sketch = s) } }
            .let(::addAll)
    }
    return sortMine(items, sort).map { m ->
        val place = when {
            Sketch.isSketch(m.book) -> bookLabel(m.book)
            m.verse <= 0 -> "${bookLabel(m.book)} ${m.chapter}"
            m.endVerse > m.verse -> "${bookLabel(m.book)} ${m.chapter}:${m.verse}–${m.endVerse}"
            else -> "${bookLabel(m.book)} ${m.chapter}:${m.verse}"
        }
        NotesListItem(m, place)
    }
}

/** [items] in [sort] order; within a kind, and on equal times, the newest comes first. */
internal fun sortMine(items: List<MineItem>, sort: MineSort): List<MineItem> = when (sort) {
    MineSort.NEWEST -> items.sortedByDescending { it.time }
    MineSort.OLDEST -> items.sortedBy { it.time }
    MineSort.BIBLE -> items.sortedWith(compareBy<MineItem>({ it.book }, { it.chapter }, { it.verse }).thenByDescending { it.time })
    MineSort.KIND -> items.sortedWith(compareBy<MineItem> { it.kind.ordinal }.thenByDescending { it.time })
}

/** Loads the text of the verses [item] stands on in [version], joined; none for a sketch page or a whole chapter. */
internal fun verseLoader(item: NotesListItem, vm: StudyViewModel, version: String): suspend CoroutineScope.() -> String = {
    val m = item.item
    if (Sketch.isSketch(m.book) || m.verse <= 0) ""
    else (m.verse..maxOf(m.verse, m.endVerse)).mapNotNull { vm.text(version).verseText(VerseId.of(m.book, m.chapter, it)) }.joinToString(" ")
}

private fun <T> StudyViewModel.rows(sql: String, vararg args: String, row: SqlCursor.() -> T): List<T> =
    user.writableDatabase.rawQuery(sql, arrayOf(*args)).use { c -> buildList { while (c.moveToNext()) add(c.row()) } }
