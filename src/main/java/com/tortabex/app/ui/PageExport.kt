package com.tortabex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the export [req] of the page laid out as [map] in panel [ctl]: the page with its margins
 * as it shows, with [ink] and its notes ([notes]); or, for [ExportRequest.layer], only that layer's
 * ink (shown or not). [name] is its footer.
 */
internal fun exportPage(
    scope: CoroutineScope, req: ExportRequest, ctl: ReaderController, map: PageMap, ink: PageInk?, notes: NotesPlaced,
    theme: PageTheme, measurer: TextMeasurer, bitmaps: Map<String, ImageBitmap?>, name: String,
) {
    val vm = ctl.vm
    val l = map.l
    val layer = req.layer
    // A controller of its own: nothing selected, picked, dragged or being written.
    val page = ReaderController(vm, ctl.index, ctl.panel, ScrollState(0), scope).also {
        it.map = map
        it.ink = if (layer == null) ink else vm.layerInk(ctl.panel.version, l.book, l.chapter, layer)
        it.notes = if (layer == null) notes else NotesPlaced(emptyList(), emptyMap())
    }
    val pictures = page.ink?.images.orEmpty().associate { it.file to (bitmaps[it.file] ?: vm.loadBitmap(it.file)) }
    val left = page.marginLeft() * l.unit
    val right = page.marginRight() * l.unit
    val sketch = vm.sketchOf(l.book)
    val w = Page.COL_W * l.unit + left + right
    val out = vm.host.create(req.uri)
    val draw: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit = {
        translate(left, 0f) {
            if (left > 0f) drawRect(theme.margin, Offset(-left, 0f), Size(left, l.height))
            if (right > 0f) drawRect(theme.margin, Offset(Page.COL_W * l.unit, 0f), Size(right, l.height))
            drawPage(l, theme) {
                sketch?.let { drawPaper(it.paper, l, theme) }
                drawUnderText(page, map, page.ink, theme)
            }
            drawOverText(page, map, page.ink, theme, measurer, pictures, vm)
        }
    }
    if (req.pdf) ExportWriter.pdf(out, w, l.height, name, draw) else ExportWriter.png(out, w, l.height, name, draw)
}

/** The ink, highlights, pictures and text boxes of layer [layer] on [book] [chapter] read in [version]. */
internal fun StudyViewModel.layerInk(version: String, book: Int, chapter: Int, layer: Long): PageInk {
    val (textInk, highlights) = ChapterTextLoader(this, version, book, chapter)()
    val (marginInk, images) = ChapterMarginLoader(this, book, chapter)()
    return PageInk(
        strokes = (textInk + marginInk).filter { it.layerId == layer },
        highlights = highlights.filter { it.layerId == layer },
        images = images.filter { it.layerId == layer },
        texts = ChapterMarginTextLoader(this, book, chapter)().filter { it.layerId == layer },
        notes = emptyMap(),
        bookmarks = emptySet(),
        otherHighlights = GroupHighlightsByVersion(this, book, chapter, version)()
            .mapValues { (_, list) -> list.filter { it.layerId == layer } }.filterValues { it.isNotEmpty() },
    )
}
