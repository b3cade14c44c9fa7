package com.tortabex.app.ui

import androidx.compose.runtime.mutableStateOf
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.TypedNote
import com.tortabex.app.platform.Prefs
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A setting kept as Compose state and written to [prefs] whenever it changes. */
internal class SavedSetting<T>(initial: T, private val prefs: Prefs, private val put: Prefs.Editor.(T) -> Unit) :
    ReadWriteProperty<Any?, T> {
    private val state = mutableStateOf(initial)
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        state.value = value
        prefs.edit { put(value) }
    }
}

/** What a chapter page shows of the person's own, on the layers that show. */
class PageInk(
    /** Ink over the page's version of the text ([InkStroke.region] TEXT) and in its margins. */
    val strokes: List<InkStroke>,
    val highlights: List<Highlight>,
    val images: List<MarginImage>,
    val texts: List<MarginText>,
    /** The chapter's notes by their first verse (notes belong to no layer). */
    val notes: Map<Int, TypedNote>,
    val bookmarks: Set<Int>,
    /** Highlights made over other versions of the chapter, by version. */
    val otherHighlights: Map<String, List<Highlight>>,
)

/** The ink, highlights, pictures, texts, notes and bookmarks of [book] [chapter] read in [version]. */
fun StudyViewModel.pageInk(version: String, book: Int, chapter: Int): PageInk {
    val shown = layers.filter { it.visible }.mapTo(HashSet()) { it.id }
    val (textInk, highlights) = ChapterTextLoader(this, version, book, chapter)()
    val (marginInk, images) = ChapterMarginLoader(this, book, chapter)()
    return PageInk(
        strokes = (textInk + marginInk).filter { it.layerId in shown },
        highlights = highlights.filter { it.layerId in shown },
        images = images.filter { it.layerId in shown },
        texts = ChapterMarginTextLoader(this, book, chapter)().filter { it.layerId in shown },
        notes = user.notes(book, chapter),
        bookmarks = user.bookmarks().filter { it.book == book && it.chapter == chapter }.mapTo(HashSet()) { it.verse },
        otherHighlights = GroupHighlightsByVersion(this, book, chapter, version)()
            .mapValues { (_, list) -> list.filter { it.layerId in shown } }.filterValues { it.isNotEmpty() },
    )
}

/** The ink written over one study text ([doc]), on the layers that show. */
fun StudyViewModel.studyInk(doc: InkDoc): List<InkStroke> {
    val shown = layers.filter { it.visible }.mapTo(HashSet()) { it.id }
    return user.loadMargin(doc.book, doc.chapter).first.filter { it.verse == doc.verse && it.layerId in shown }
}
