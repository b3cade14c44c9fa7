package com.tortabex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tortabex.app.platform.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The guide (intro and sections) and the visual Help book, read together. */
private class HelpContent(val intro: String, val sections: List<HelpSection>, val book: HelpBook)

/**
 * Help: the visual topics, and the guide. A [topic] (a guide section's English title) opens the
 * guide at that section; null opens the topics at their start.
 */
@Composable
internal fun HelpDialog(topic: String?, onDismiss: () -> Unit) {
    val ctx = LocalAppContext.current
    val help by produceState<HelpContent?>(null) {
        value = withContext(Dispatchers.IO) {
            val (intro, sections) = HelpGuide.load(ctx)
            HelpContent(intro, sections, HelpTopics.load(ctx))
        }
    }
    var guide by remember { mutableStateOf(topic != null) }
    var section by remember { mutableStateOf(topic) }
    var page by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.widthIn(max = 760.dp).fillMaxWidth(0.92f).fillMaxHeight(0.9f), shape = RoundedCornerShape(20.dp)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Help"), style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("Close")) }
                }
                PrimaryTabRow(selectedTabIndex = if (guide) 1 else 0) {
                    Tab(!guide, onClick = { guide = false }, text = { Text(tr("Topics")) })
                    Tab(guide, onClick = { guide = true; section = null }, text = { Text(tr("Guide")) })
                }
                val h = help ?: return@Column
                if (guide) GuidePane(ctx, h, section)
                else TopicsPane(ctx, h, page, query, onQuery = { query = it }, onPage = { page = it },
                    onSection = { section = it; guide = true })
            }
        }
    }
}

/** The topics: a search field over a page, the search's hits, or the start pages and the groups. */
@Composable
private fun TopicsPane(
    ctx: AppContext, h: HelpContent, pageKey: String?, query: String,
    onQuery: (String) -> Unit, onPage: (String?) -> Unit, onSection: (String) -> Unit,
) {
    val page = pageKey?.let { h.book.page(it) }
    if (page != null) {
        TopicPage(ctx, h, page, onPage)
        return
    }
    OutlinedTextField(query, onQuery, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text(tr("Search help")) }, singleLine = true)
    LazyColumn(Modifier.fillMaxWidth()) {
        if (query.isNotBlank()) {
            val pages = h.book.pages.filter { it.text().contains(query.trim(), ignoreCase = true) }
            val sections = h.sections.filter { it.text.contains(query.trim(), ignoreCase = true) }
            items(pages, key = { "p" + it.key }) { PageRow(it, onPage) }
            items(sections, key = { "s" + it.key }) { s ->
                ListItem(headlineContent = { Text(s.title) }, supportingContent = { Text(tr("In the guide")) },
                    modifier = Modifier.clickable { onSection(s.key) })
            }
            if (pages.isEmpty() && sections.isEmpty()) item {
                Text(tr("Nothing in help matches “{0}”.", query.trim()), Modifier.padding(24.dp))
            }
        } else {
            val start = h.book.start.mapNotNull { h.book.page(it) }
            if (start.isNotEmpty()) {
                item { GroupTitle(tr("Start here")) }
                items(start, key = { "start " + it.key }) { PageRow(it, onPage) }
            }
            h.book.groups.forEach { g ->
                item(key = "g " + g.key) { GroupTitle(g.title) }
                items(g.pages, key = { it.key }) { PageRow(it, onPage) }
            }
        }
    }
}

/** One topic page: what it is, where it is, the steps, tips, "Learn more" from the guide, and related pages. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TopicPage(ctx: AppContext, h: HelpContent, page: HelpPage, onPage: (String?) -> Unit) {
    val picture by produceState<ImageBitmap?>(null, page.picture) {
        value = page.picture?.let { withContext(Dispatchers.IO) { loadBitmapFromAssets(ctx, "help/$it") } }
    }
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onPage(null) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
                Icon(HelpTopics.icon(page.icon), null, tint = MaterialTheme.colorScheme.primary)
                Text(page.title, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleLarge)
            }
        }
        picture?.let { bmp ->
            item {
                Image(bmp, page.picture, Modifier.fillMaxWidth())
                Text(HelpTopics.caption(page.picture!!, h.sections), style = MaterialTheme.typography.labelMedium)
            }
        }
        if (page.what.isNotEmpty()) item { Text(HelpGuide.inline(page.what), style = MaterialTheme.typography.bodyLarge) }
        if (page.where.isNotEmpty()) item {
            Text(tr("Where: {0}", page.where), style = MaterialTheme.typography.bodyMedium, fontStyle = FontStyle.Italic)
        }
        if (page.steps.isNotEmpty()) item { GroupTitle(tr("How"), 0.dp) }
        itemsIndexed(page.steps) { i, step ->
            Text(HelpGuide.inline("${i + 1}. $step"), style = MaterialTheme.typography.bodyMedium)
        }
        if (page.tips.isNotEmpty()) item { GroupTitle(tr("Tips"), 0.dp) }
        items(page.tips) { Text(HelpGuide.inline("• $it"), style = MaterialTheme.typography.bodyMedium) }
        val more = HelpTopics.moreLines(page, h.sections)
        if (more.isNotEmpty()) item { GroupTitle(tr("Learn more"), 0.dp) }
        items(more) { GuideLine(ctx, it, h.sections) }
        val see = page.see.mapNotNull { h.book.page(it) }
        if (see.isNotEmpty()) item {
            GroupTitle(tr("See also"), 0.dp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                see.forEach { p ->
                    AssistChip(onClick = { onPage(p.key) }, label = { Text(p.title) },
                        leadingIcon = { Icon(HelpTopics.icon(p.icon), null) })
                }
            }
        }
    }
}

/** The guide: its intro line, then every section, scrolled to [section] when one is given. */
@Composable
private fun GuidePane(ctx: AppContext, h: HelpContent, section: String?) {
    val list = rememberLazyListState()
    LaunchedEffect(section) {
        val i = h.sections.indexOfFirst { it.key == section }
        if (i >= 0) list.scrollToItem(i + 1)
    }
    LazyColumn(Modifier.fillMaxWidth(), state = list, contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text(HelpGuide.inline(h.intro), style = MaterialTheme.typography.bodyLarge) }
        items(h.sections, key = { it.key }) { s ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(s.title, style = MaterialTheme.typography.titleMedium)
                s.lines.forEach { GuideLine(ctx, it, h.sections) }
                HorizontalDivider(Modifier.padding(top = 8.dp))
            }
        }
    }
}

/** A guide line: a picture with its caption, a point ("- "), or a paragraph. */
@Composable
private fun GuideLine(ctx: AppContext, line: String, sections: List<HelpSection>) {
    val picture = HelpGuide.picture(line)
    if (picture != null) {
        val bmp by produceState<ImageBitmap?>(null, picture.first) {
            value = withContext(Dispatchers.IO) { loadBitmapFromAssets(ctx, "help/${picture.first}") }
        }
        bmp?.let { Image(it, picture.second, Modifier.fillMaxWidth()) }
        Text(picture.second, style = MaterialTheme.typography.labelMedium, fontStyle = FontStyle.Italic)
        return
    }
    val point = line.startsWith("- ")
    Text(HelpGuide.inline(if (point) "• " + line.removePrefix("- ") else line), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun PageRow(page: HelpPage, onPage: (String?) -> Unit) {
    ListItem(
        headlineContent = { Text(page.title) },
        supportingContent = { Text(page.what, maxLines = 1) },
        leadingContent = { Icon(HelpTopics.icon(page.icon), null) },
        modifier = Modifier.clickable { onPage(page.key) },
    )
}

@Composable
private fun GroupTitle(text: String, start: Dp = 16.dp) {
    Text(text, Modifier.padding(start = start, top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary)
}

