package com.tortabex.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.tortabex.app.data.UserStore

/** What a picker cell shows of the person's marks: one colour per layer with ink or highlights there, and a note dot. */
data class Marks(val colors: List<Color>, val note: Boolean)

/**
 * Where the person has marked the Bible: the layers with ink or highlights in each chapter, and
 * the verses notes cover. Read once when the picker opens.
 */
class MarkerIndex(
    /** Layer ids with marks, keyed book * 1000 + chapter. */
    private val chapterLayers: Map<Int, Set<Long>>,
    /** Note ranges (first verse, last verse), keyed book * 1000 + chapter. */
    private val notes: Map<Int, List<IntRange>>,
) {
    /** The layers of [visible] (in its order) with marks anywhere in [book]. */
    fun layers(visible: List<Long?>, book: Int): List<Long?> {
        val here = chapterLayers.filterKeys { it / 1000 == book }.values.flatten().toSet()
        return visible.filter { it in here }
    }

    /** The layers of [visible] (in its order) with marks in [book] [chapter]. */
    fun layers(visible: List<Long?>, book: Int, chapter: Int): List<Long?> {
        val here = chapterLayers[book * 1000 + chapter].orEmpty()
        return visible.filter { it in here }
    }

    fun hasNote(book: Int): Boolean = notes.keys.any { it / 1000 == book }

    fun hasNote(book: Int, chapter: Int): Boolean = notes.containsKey(book * 1000 + chapter)

    /** Whether a note covers [verse] of [book] [chapter]; none without a chapter. */
    fun hasNote(book: Int, chapter: Int?, verse: Int): Boolean =
        chapter != null && notes[book * 1000 + chapter].orEmpty().any { verse in it }

    companion object {
        /** The marks in the user's store, on the chapters of the Bible (not study panes or sketch pages). */
        fun load(user: UserStore): MarkerIndex {
            val db = user.readableDatabase
            val layers = HashMap<Int, MutableSet<Long>>()
            for (table in listOf("strokes", "highlights")) {
                db.rawQuery("SELECT DISTINCT layer_id, book, chapter FROM $table WHERE book BETWEEN 1 AND 66", null).use { c ->
                    while (c.moveToNext()) layers.getOrPut(c.getInt(1) * 1000 + c.getInt(2)) { HashSet() }.add(c.getLong(0))
                }
            }
            val notes = HashMap<Int, MutableList<IntRange>>()
            db.rawQuery("SELECT book, chapter, verse, end_verse FROM notes WHERE book BETWEEN 1 AND 66", null).use { c ->
                while (c.moveToNext()) notes.getOrPut(c.getInt(0) * 1000 + c.getInt(1)) { ArrayList() }.add(c.getInt(2)..maxOf(c.getInt(2), c.getInt(3)))
            }
            return MarkerIndex(layers, notes)
        }
    }
}

/** A cell's marks: the colours of [layers] (layer id to its colour), each once, and the note dot. */
fun bookPickerMarks(colors: Map<Long, Long?>, layers: List<Long?>, hasNote: Boolean): Marks =
    Marks(layers.distinct().mapNotNull { colors[it] }.map { Color(it) }, hasNote)

/** The marker index once it has loaded; null until then. */
fun bookPickerIndex(markers: State<MarkerIndex?>): MarkerIndex? = markers.value
