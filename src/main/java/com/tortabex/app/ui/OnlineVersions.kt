/*
 * Builds the online parts of the version sheet and the online settings. Both row builders are
 * lambdas of one shape, taking the view model, panel, panel index and a dismiss action, so the
 * sheet can call them alike. Each keeps its row data in a small holder class that is remembered
 * across recompositions. The online rows add API.Bible's list only when a key exists, and the
 * coming-soon rows show that list only when none exists, so API.Bible's versions never appear in
 * both. Clearing cached text and editing the key are handed to the view model.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.ApiBible
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.OnlineBible
import com.tortabex.app.data.Usage
import com.tortabex.app.data.YouVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The version sheet's online versions that are not on this computer yet, by title: the online
 * catalogue's, and API.Bible's once there is a key for it. Tapping one adds it.
 */
internal val onlineVersionRows: @Composable LazyItemScope.(StudyViewModel, PanelState, Int, () -> Unit) -> Unit = { vm, panel, index, onDismiss ->
    val c = MaterialTheme.colorScheme
    val catalogue by produceState<Result<List<YouVersion.Info>>?>(null) { value = withContext(Dispatchers.IO) { loadOnlineBiblesResult() } }
    val withKey = vm.apiBibleKey.isNotBlank() || ApiBible.key.isNotBlank()
    val shown = remember(catalogue, withKey) {
        // Codes already in the repository are dropped, so a version once added stops showing here.
        // While the catalogue is loading or has failed, only API.Bible's entries are listed, and
        // only when keyed. distinctBy keeps the first of a repeated code, which is the
        // catalogue's.
        val here = BibleRepository.ALL.map { it.code }.toSet()
        (catalogue?.getOrNull().orEmpty() + if (withKey) ApiBible.bibles.map { it.info } else emptyList())
            .filter { it.code !in here }.distinctBy { it.code }.sortedWith(titleComparator)
    }
    val rows = remember(shown, panel) { OnlineVersionRowContent(shown, panel, onDismiss, vm, index, c) }
    Column {
        SheetHeading(tr("Online"))
        // The holder is remembered on shown and panel only, so it is rebuilt when either of them
        // changes.
        shown.indices.forEach { i -> with(rows) { RowContent(i) } }
        val failure = catalogue?.exceptionOrNull()
        // A null catalogue means the load has not finished. A failure that is not an Exception is
        // wrapped in one so the problem text can be built from it. A loaded list gives no note.
        val note = when {
            catalogue == null -> tr("Looking for the versions online…")
            failure != null -> tr("Couldn't list the versions online. {0}", OnlineBible.problem("YouVersion", failure as? Exception ?: Exception(failure)))
            else -> null
        }
        note?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 6.dp), style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant) }
    }
}

/**
 * Holds what each online row needs, so the row composable takes only a position in shown. The
 * index field is the panel index passed on to addOnlineBible, not the row's position.
 */
private class OnlineVersionRowContent(
    private val shown: List<YouVersion.Info>,
    private val panel: PanelState,
    private val onDismiss: () -> Unit,
    private val vm: StudyViewModel,
    private val index: Int,
    private val c: ColorScheme,
) {
    @Composable
    fun LazyItemScope.RowContent(i: Int) {
        val info = shown[i]
        // A tap logs the choice, closes the sheet and then adds the version to the panel at index.
        // The level is the lowercase name of the code's reading level, or "none" when ReadingLevel
        // has none for it.
        VersionSheetRow(c, info.code, tr("Online · tap to add"), tag = "addOnline-${info.code}") {
            // Each row here adds a new online version, so "online" and "added" are always true;
            // "from" records the version shown before the tap.
            Usage.event("Bible version chosen", mapOf("version" to info.code, "from" to panel.version, "online" to true, "added" to true, "level" to (ReadingLevel.of(info.code)?.name?.lowercase() ?: "none")))
            onDismiss()
            vm.addOnlineBible(info, index) }
    }
}

/** API.Bible's versions while there is no key for them: shown, not yet to be chosen. */
internal val comingSoonRows: @Composable LazyItemScope.(StudyViewModel, PanelState, Int, () -> Unit) -> Unit = { vm, _, _, _ ->
    val c = MaterialTheme.colorScheme
    if (vm.apiBibleKey.isBlank() && ApiBible.key.isBlank()) {
        // The list is remembered without keys, so it is read from ApiBible once while this section
        // stays composed. Setting a key removes the section and puts these versions among the
        // online rows instead.
        val later = remember { ApiBible.bibles.map { it.info.code to it.info.title } }
        val rows = remember(later) { ComingSoonRowContent(later, c) }
        Column {
            SheetHeading(tr("Coming soon"))
            later.indices.forEach { i -> with(rows) { RowContent(i) } }
        }
    }
}

/** Why the chapter [panel] shows could not be fetched from its online version, with a way to try again. */
@Composable
internal fun OnlineProblemNote(vm: StudyViewModel, panel: PanelState) {
    // Problems are keyed by version, book and chapter joined with single spaces; for example,
    // version X, book 43, chapter 3 looks up "X 43 3". With no entry, nothing is drawn.
    val why = vm.onlineProblems["${panel.version} ${panel.book} ${panel.chapter}"] ?: return
    Row(Modifier.fillMaxWidth().testTag("onlineProblem").padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(tr("Couldn't load this chapter. {0}", why), Modifier.weight(1f), color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { vm.retryOnline() }) { Text(tr("Try again")) }
    }
}

/** The versions read online with their downloaded text, and the API.Bible key. */
@Composable
internal fun OnlineBibleSettings(vm: StudyViewModel) {
    // Clears run in this composable's scope, so leaving the screen cancels a clear that is still
    // running.
    val scope = rememberCoroutineScope()
    // Only versions with a positive online value count as read online. With none, the whole Read
    // online section is left out, including Clear all, while the key field always shows.
    val online = BibleRepository.ALL.filter { it.online > 0 }
    if (online.isNotEmpty()) {
        SettingHeading(tr("Read online"))
        online.forEach { b ->
            ListItem(
                headlineContent = { Text("${b.name} (${b.code})") },
                supportingContent = { Text(b.copyright) },
                trailingContent = { OutlinedButton(onClick = { scope.launch { vm.clearOnlineCacheNow(b.code) } }) { Text(tr("Clear")) } },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
        // Passing null clears the downloaded text of every version at once.
        OutlinedButton(onClick = { scope.launch { vm.clearOnlineCacheNow(null) } }) { Text(tr("Clear all downloaded Bible text")) }
    }
    SettingHeading(tr("API.Bible key"))
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("The CSB, the NKJV and The Message are read from API.Bible with a key of your own (free at api.bible)."),
            style = MaterialTheme.typography.bodySmall)
        // The key field is masked and writes each edit through changeApiBibleKey. A non-blank key
        // moves API.Bible's versions from the coming-soon rows to the online rows.
        OutlinedTextField(
            vm.apiBibleKey, { vm.changeApiBibleKey(it) }, Modifier.fillMaxWidth().testTag("apiBibleKey"), singleLine = true,
            placeholder = { Text(tr("Your API.Bible key")) }, visualTransformation = PasswordVisualTransformation(),
        )
    }
}
