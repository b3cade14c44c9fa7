package com.tortabex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.tortabex.app.model.Verse

/** Points to Christ: the verses of the panel's chapter that point to Christ; a tap goes to one. */
@Composable
internal fun ChristPane(vm: StudyViewModel, panel: PanelState) {
    val verses by produceState<List<Verse>?>(null, panel.version, panel.book, panel.chapter) {
        value = background {
            val marked = runCatching { christVerses(vm, panel.book, panel.chapter) }.getOrDefault(emptySet())
            vm.text(panel.version).chapter(panel.book, panel.chapter).filter { it.verse in marked }
        }
    }
    val list = verses ?: return
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Text(
            if (list.isEmpty()) tr("No verse of {0} is marked as pointing to Christ.", "${vm.bookLabel(panel.book)} ${panel.chapter}")
            else tr("In {0}, these verses point to Christ.", "${vm.bookLabel(panel.book)} ${panel.chapter}"),
            Modifier.padding(vertical = 10.dp), style = MaterialTheme.typography.bodyMedium,
        )
        LazyColumn(Modifier.fillMaxWidth()) {
            items(list, key = { it.verse }) { v ->
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)) {
                            append("${v.verse}  ")
                        }
                        append(v.text)
                    },
                    Modifier.fillMaxWidth().clickable { vm.goTo(vm.activePanel, panel.book, panel.chapter, v.verse) }
                        .padding(vertical = 6.dp),
                    fontFamily = bibleFont, style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
