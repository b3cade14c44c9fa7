/*
 * Parses the Help topics text into a HelpBook and resolves references from its pages into a
 * HelpSection list. parse reads the file line by line, with local state for the open group and the
 * open page; a new heading or the end of input turns them into HelpPage and HelpGroup objects.
 * load parses the English asset and, for any other Lang.code, lays a language pack's copy over it
 * with merge. moreLines and caption look up a page's "Learn more" entries and figure captions in
 * the Guide sections. icon turns the icon names a page may give into Material vectors.
 */
package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tab
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.ui.graphics.vector.ImageVector
import com.tortabex.app.data.Packs
import com.tortabex.app.platform.AppContext
import okio.Buffer

/** The visual Help content, in assets/help/topics.md. */
object HelpTopics {
    /**
     * Matches a whole heading line: "## Title {key}" starts a group and "### Title {key}" starts a
     * page, with the key limited to lowercase letters, digits and hyphens. A heading without a key
     * in braces does not match and is read as body text.
     */
    private val HEAD = Regex("""^(#{2,3}) (.+?) \{([a-z0-9-]+)\}$""")
    /**
     * A numbered step such as "3. Tap Save"; only the text after the number is kept, so steps are
     * ordered as they appear, not by their numbers.
     */
    private val STEP = Regex("""^\d+\. (.+)$""")

    /**
     * Builds the book in one pass. Body lines only count once a "###" page heading has opened a
     * page. Pages read before the first "##" heading are dropped when the next group closes,
     * because the group key is still empty then.
     */
    fun parse(text: String): HelpBook {
        // HTML comments are removed before the text is split into lines, so a comment that spans
        // several lines disappears as a whole.
        val clean = text.replace(Regex("<!--[\\s\\S]*?-->"), "")
        var start = listOf<String>()
        val groups = mutableListOf<HelpGroup>()
        var gKey = ""
        var gTitle = ""
        var pages = mutableListOf<HelpPage>()
        var cur: MutableMap<String, Any>? = null  // raw fields of the page being read

        // Turns the raw field map into a HelpPage and clears it, so calling this twice adds the
        // page only once. A page without an icon gets "book", and a missing what or where becomes
        // an empty string.
        fun closePage() {
            val c = cur ?: return
            pages += HelpPage(
                key = c["key"] as String, group = gKey, title = c["title"] as String,
                icon = c["icon"] as String? ?: "book", picture = c["picture"] as String?,
                what = c["what"] as String? ?: "", where = c["where"] as String? ?: "",
                steps = c["steps"] as List<String>, tips = c["tips"] as List<String>,
                see = c["see"] as List<String>,
                more = c["more"] as List<Pair<String, List<Int>>>,
            )
            cur = null
        }
        // Closes the open page first, so that page lands in the group being closed. Then the page
        // list is reset for the next group.
        fun closeGroup() {
            closePage()
            if (gKey.isNotEmpty()) groups += HelpGroup(gKey, gTitle, pages)
            pages = mutableListOf()
        }
        for (raw in clean.lines()) {
            val line = raw.trim()
            when {
                line.isEmpty() || line.startsWith("# ") -> {}
                // Checked before the page test, so a start line counts anywhere in the file; a
                // later one replaces an earlier one. Words are split on single spaces, and blanks
                // are dropped.
                line.startsWith("start:") ->
                    start = line.removePrefix("start:").trim().split(' ').filter { it.isNotBlank() }
                HEAD.matches(line) -> {
                    val m = HEAD.matchEntire(line)!!
                    // Group 1 of the regex is the run of hashes, group 2 the title and group 3 the
                    // key.
                    if (m.groupValues[1] == "##") {
                        closeGroup()
                        gKey = m.groupValues[3]
                        gTitle = m.groupValues[2]
                    } else {
                        closePage()
                        // The list fields are filled in here so that closePage can cast them
                        // without null checks. "see" starts empty, and a "= see" line replaces it
                        // rather than adding to it.
                        cur = mutableMapOf(
                            "key" to m.groupValues[3], "title" to m.groupValues[2],
                            "steps" to mutableListOf<String>(), "tips" to mutableListOf<String>(),
                            "see" to listOf<String>(), "more" to mutableListOf<Pair<String, List<Int>>>(),
                        )
                    }
                }
                // Field, step and text lines outside a page are ignored.
                cur == null -> {}
                // "= name: value" sets a field. The value is split at the first colon only, so it
                // may hold colons itself; a line without a colon gives an empty value. Unknown
                // names are ignored.
                line.startsWith("= ") -> {
                    val (k, v) = line.removePrefix("= ").split(':', limit = 2)
                        .map { it.trim() }.let { it[0] to it.getOrElse(1) { "" } }
                    when (k) {
                        "picture" -> cur!!["picture"] = v
                        "icon" -> cur!!["icon"] = v
                        "see" -> cur!!["see"] = v.split(' ').filter { it.isNotBlank() }
                        "more" -> {
                            // "= more: basics | 1 3" adds ("basics", [1, 3]); tokens that are not
                            // numbers are skipped. Without a "|" the list is empty, which
                            // moreLines reads as the whole section.
                            val parts = v.split('|', limit = 2)
                            val nums = parts.getOrNull(1)?.trim()
                                ?.split(' ')?.mapNotNull { it.toIntOrNull() } ?: emptyList()
                            @Suppress("UNCHECKED_CAST")
                            (cur!!["more"] as MutableList<Pair<String, List<Int>>>)
                                .add(parts[0].trim() to nums)
                        }
                    }
                }
                // A later "@ " line replaces an earlier one.
                line.startsWith("@ ") -> cur!!["where"] = line.removePrefix("@ ")
                line.startsWith("+ ") -> {
                    @Suppress("UNCHECKED_CAST")
                    (cur!!["tips"] as MutableList<String>).add(line.removePrefix("+ "))
                }
                // Any other line is appended to what with a single space, so wrapped paragraph
                // lines join into one string.
                STEP.matches(line) -> {
                    @Suppress("UNCHECKED_CAST")
                    (cur!!["steps"] as MutableList<String>).add(STEP.matchEntire(line)!!.groupValues[1])
                }
                else -> cur!!["what"] = listOfNotNull(cur!!["what"] as String?, line).joinToString(" ")
            }
        }
        // Closes the last page and group, which no following heading would close.
        closeGroup()
        return HelpBook(start, groups)
    }

    /**
     * The English asset is always parsed, since merge needs it as the base even when a translation
     * exists.
     */
    fun load(context: AppContext): HelpBook {
        val english = parse(context.assets.open("help/topics.md").use { Buffer().apply { writeAll(it) }.readUtf8() })
        val code = Lang.code
        if (code == "en") return english
        // Any exception while opening or reading the pack falls back to the English book
        // unchanged.
        val other = runCatching {
            Packs.open(context, "lang/$code/topics.md").use { Buffer().apply { writeAll(it) }.readUtf8() }
        }.getOrNull()?.let { parse(it) } ?: return english
        return merge(english, other)
    }

    /** Lays a translation over the English book: group and page titles and tips come from the
     *  translation; what, where and steps too unless the translation leaves them empty. Icons,
     *  pictures, related pages and "Learn more" stay as in English. */
    fun merge(english: HelpBook, other: HelpBook): HelpBook {
        // Translated pages and groups are found by key, so pages or groups that only the
        // translation has are never shown.
        val byKey = other.pages.associateBy { it.key }
        val groupsByKey = other.groups.associateBy { it.key }
        return HelpBook(
            start = english.start,
            groups = english.groups.map { g ->
                g.copy(
                    title = groupsByKey[g.key]?.title ?: g.title,
                    pages = g.pages.map { p ->
                        val o = byKey[p.key] ?: return@map p
                        // A page the translation lacks keeps its English text. Tips are taken as
                        // they are, so an empty translated tip list empties the tips.
                        p.copy(
                            title = o.title,
                            what = o.what.ifEmpty { p.what },
                            where = o.where.ifEmpty { p.where },
                            tips = o.tips,
                            steps = o.steps.ifEmpty { p.steps },
                        )
                    },
                )
            },
        )
    }

    /** Resolve a page's "Learn more" selections to lines from the Guide, leaving out picture lines. */
    fun moreLines(page: HelpPage, sections: List<HelpSection>): List<String> =
        page.more.flatMap { (key, nums) ->
            val section = sections.firstOrNull { it.key == key } ?: return@flatMap emptyList()
            // picture lines are left out before the points are counted
            val bullets = section.lines.filter { HelpGuide.picture(it) == null }
            // With no numbers, every non-picture line of the section is returned, including lines
            // before the first bullet.
            if (nums.isEmpty()) bullets
            else {
                // bullets = a "- ..." line plus its wrapped continuation lines
                val points = mutableListOf<MutableList<String>>()
                // A line that does not start with "- " continues the previous point; lines before
                // the first point are dropped here. For example, lines "- A", "more A", "- B" give
                // points [[- A, more A], [- B]].
                for (l in bullets) {
                    if (l.startsWith("- ")) points += mutableListOf(l)
                    else points.lastOrNull()?.add(l)
                }
                // Numbers count from 1. With those two points, [2] gives ["- B"], while [3] gives
                // every line of the section.
                if (nums.any { it > points.size })   // a number past the last point → the whole section
                    bullets
                else nums.flatMap { points[it - 1] }
            }
        }

    /** The caption the Guide gives a figure file, or empty if it has none. */
    fun caption(file: String, sections: List<HelpSection>): String =
        sections.asSequence().flatMap { it.lines }
            .mapNotNull { HelpGuide.picture(it) }
            .firstOrNull { it.first == file }?.second.orEmpty()

    /** The icon names a topic page may use. */
    val ICONS = listOf(
        "home", "language", "translate", "heart", "phone", "computer", "lightbulb", "warning",
        "book", "touch", "bookmark", "back", "info", "image", "dictionary", "explore", "speech",
        "zoom", "listen", "palette", "link", "textsize", "pen", "highlight", "eraser", "select",
        "margin", "note", "textbox", "lasso", "layers", "sketch", "study", "search", "commentary",
        "people", "tree", "ai", "timeline", "map", "crown", "calendar", "fire", "star", "chart",
        "timer", "sync", "backup", "panels", "tab", "settings", "download",
    )

    /**
     * Any name not listed falls back to the same icon as "book", which is also closePage's
     * default. "language" and "translate" share one icon.
     */
    fun icon(name: String): ImageVector = when (name) {
        "home" -> Icons.Filled.Home
        "back" -> Icons.AutoMirrored.Filled.ArrowBack
        "language" -> Icons.Filled.Translate
        "translate" -> Icons.Filled.Translate
        "heart" -> Icons.Filled.Favorite
        "phone" -> Icons.Filled.PhoneAndroid
        "computer" -> Icons.Filled.Computer
        "lightbulb" -> Icons.Filled.Lightbulb
        "warning" -> Icons.Filled.Warning
        "book" -> Icons.Filled.AutoStories
        "touch" -> Icons.Filled.TouchApp
        "bookmark" -> Icons.Filled.Bookmark
        "image" -> Icons.Filled.Image
        "dictionary" -> Icons.AutoMirrored.Filled.MenuBook
        "explore" -> Icons.Filled.Explore
        "speech" -> Icons.Filled.RecordVoiceOver
        "zoom" -> Icons.Filled.ZoomIn
        "listen" -> Icons.AutoMirrored.Filled.VolumeUp
        "palette" -> Icons.Outlined.Palette
        "link" -> Icons.Filled.Link
        "textsize" -> Icons.Filled.FormatSize
        "pen" -> Icons.Filled.Edit
        "highlight" -> Icons.Filled.BorderColor
        "eraser" -> Icons.Filled.AutoFixNormal
        "select" -> Icons.Filled.SelectAll
        "margin" -> Icons.Filled.VerticalSplit
        "note" -> Icons.Filled.EditNote
        "textbox" -> Icons.Filled.TextFields
        "lasso" -> Icons.Filled.Gesture
        "layers" -> Icons.Filled.Layers
        "sketch" -> Icons.Filled.Draw
        "study" -> Icons.Filled.School
        "search" -> Icons.Filled.Search
        "commentary" -> Icons.AutoMirrored.Outlined.LibraryBooks
        "people" -> Icons.Filled.Groups
        "tree" -> Icons.Filled.AccountTree
        "ai" -> Icons.Filled.AutoAwesome
        "timeline" -> Icons.Filled.Timeline
        "map" -> Icons.Filled.Map
        "crown" -> Icons.Filled.WorkspacePremium
        "calendar" -> Icons.Filled.CalendarMonth
        "fire" -> Icons.Filled.LocalFireDepartment
        "star" -> Icons.Filled.Star
        "chart" -> Icons.Filled.BarChart
        "timer" -> Icons.Filled.Schedule
        "sync" -> Icons.Filled.Sync
        "backup" -> Icons.Outlined.Backup
        "panels" -> Icons.Outlined.SpaceDashboard
        "tab" -> Icons.Filled.Tab
        "settings" -> Icons.Filled.Settings
        "download" -> Icons.Filled.Download
        "info" -> Icons.Filled.Info
        else -> Icons.Filled.AutoStories
    }
}
