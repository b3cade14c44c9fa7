package com.tortabex.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tortabex.app.data.Commentaries
import com.tortabex.app.data.CommentaryName
import com.tortabex.app.data.CommentarySection
import com.tortabex.app.data.Passage

/**
 * One row of a commentary pane's `LazyColumn`: either a section heading (para == -1) or one paragraph of
 * commentary text. Tapping an inline Scripture reference stores it in [shown]; [nameMarks] holds the names
 * marked per section and paragraph, and a tapped name is stored with its section start in [nameCard].
 */
internal class CommentaryLineItem(
    private val lines: List<CommentaryLine>,
    private val list: List<CommentarySection>?,
    private val vm: StudyViewModel,
    private val panel: PanelState,
    private val id: String,
    private val inkBook: Int,
    private val shown: MutableState<Passage?>,
    private val nameMarks: State<List<List<List<CommentaryName>>>>,
    private val nameCard: MutableState<Pair<Long, Int>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Called by the LazyColumn with the row index; the item scope is not used.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(
        scope: LazyItemScope,
        li: Int,
    ) {
        // li must index the same lines the list's item count came from, since an index out of
        // range throws instead of rendering nothing.
        val line = lines[li]
        // Without sections, or with a stale section index, the row renders nothing.
        val s = list?.getOrNull(line.section) ?: return
        if (line.para == -1) {
            // Section heading row, divided from the previous section.
            if (li > 0) {
                // The first row gets no divider, so the pane never opens with a line.
                HorizontalDivider(Modifier.padding(top = 6.dp))
            }
            Text(
                commentaryHeading(vm, s, panel.chapter),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
            )
        } else {
            // "mhcc" ink is keyed by book -3 and the section's range; other commentaries by book, section start and paragraph.
            val doc = if (id == "mhcc") InkDoc(StudyInk.COMMENTARY, s.start, s.end) else InkDoc(inkBook, s.start, line.para)
            // Until marks load, or for a section or paragraph beyond them, the row gets no name
            // spans. Only commentaries in PLAIN_REFS get the book list; others get null.
            StudyText(
                line.text,
                remember { { r: Passage -> shown.value = r } }, // inline ref → shown in the pane's overlay.
                Modifier.padding(vertical = 4.dp),
                vm = vm,
                doc = doc,
                book = vm.bible.books.takeIf { Commentaries.PLAIN_REFS.contains(id) },
                nameSpans = nameMarks.value.getOrNull(line.section)?.getOrNull(line.para).orEmpty(),
                // Remembered per section: a tapped name opens its card for this section's start.
                onName = remember(s) { { w: Long -> nameCard.value = w to s.start } },
            )
        }
    }
}
