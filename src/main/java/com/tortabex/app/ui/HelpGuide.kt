package com.tortabex.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import com.tortabex.app.data.Packs
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.readText

import okio.Buffer
import okio.Source

/**
 * The bundled user guide: a small markdown file, one `## Section` per topic, with pictures embedded as
 * `![caption](file)`.
 */
object HelpGuide {
    /**
     * The groups are greedy, so the caption may contain `]` and the file runs to the final `)`.
     */
    private val PICTURE = Regex("""^!\[(.*)]\((.+)\)$""")

    /**
     * The guide sections for the active interface language. The English guide
     * is the fallback; a translated guide is used only when it can be read and
     * has the same number of sections. Each translated section is keyed by the
     * title of the English section at the same index. Returns the intro line
     * plus the sections.
     */
    fun load(context: AppContext): Pair<String, List<HelpSection>> {
        // English is always parsed, even for another language, because it is both the fallback and
        // the source of section keys.
        val english = parse(context.assets.readText("help/guide.md"))
        val code = Lang.code
        if (code == "en") return english
        // Any failure to open or read the pack falls back to English.
        val translated = runCatching {
            Packs.open(context, "lang/$code/help.md").use { source: Source ->
                Buffer().apply { writeAll(source) }.readUtf8()
            }
        }.getOrNull() ?: return english
        val (intro, sections) = parse(translated)
        // Keys are matched by index, so a different section count would pair the wrong titles.
        if (sections.size != english.second.size) return english
        return intro to sections.mapIndexed { i, section ->
            HelpSection(section.title, section.lines, english.second[i].title)
        }
    }

    /** Split markdown guide text into the intro line and its ## sections. */
    fun parse(text: String): Pair<String, List<HelpSection>> {
        val intro = StringBuilder()
        val sections = ArrayList<HelpSection>()
        var title: String? = null
        var lines = ArrayList<String>()
        fun close() {
            title?.let { sections.add(HelpSection(it, lines)) }
        }
        for (raw in text.lines()) {
            val line = raw.trimEnd()
            when {
                // A `# ` line is dropped wherever it appears, even inside a section. `## ` lines
                // never match here because their second character is `#`.
                line.startsWith("# ") -> {}
                line.startsWith("## ") -> {
                    // This closes the previous section before a new one starts. The last section
                    // is closed after the loop.
                    close()
                    title = line.removePrefix("## ").trim()
                    // A new list per section, because close() keeps a reference to the old one.
                    lines = ArrayList()
                }
                // Text before the first "##" becomes one intro line: blank lines are dropped and
                // the rest are joined with spaces.
                title == null -> if (line.isNotBlank()) intro.append(line).append(' ')
                line.isNotBlank() -> lines.add(line)
            }
        }
        close()
        // Empty text gives an empty intro and no sections.
        return intro.toString().trim() to sections
    }

    /** Line of the form ![alt](picture) -> picture name and alt text, or null. */
    fun picture(line: String): Pair<String, String>? =
        PICTURE.matchEntire(line.trim())?.let { it.groupValues[2] to it.groupValues[1] }

    /**
     * Minimal inline markdown: **bold**, *italic* and backslash escapes, nothing
     * else. Single asterisks pair up wherever they fall.
     */
    fun inline(s: String): AnnotatedString = buildAnnotatedString {
        var bold = false
        var italic = false
        val run = StringBuilder()
        // Emit the pending run with the styles currently in effect.
        fun flush() {
            if (run.isNotEmpty()) {
                withStyle(
                    SpanStyle(
                        fontWeight = if (bold) FontWeight.SemiBold else null,
                        fontStyle = if (italic) FontStyle.Italic else null
                    )
                ) { append(run.toString()) }
                run.clear()
            }
        }
        var i = 0
        while (i < s.length) {
            when {
                // A backslash at the very end has no next character and is kept as it is.
                s[i] == '\\' && i + 1 < s.length -> { run.append(s[i + 1]); i += 2 }
                // "**" is tested before "*", so "**b**" bolds b instead of toggling italic twice.
                // A marker left unclosed styles the rest of the text.
                s.startsWith("**", i) -> { flush(); bold = !bold; i += 2 }
                s[i] == '*' -> { flush(); italic = !italic; i += 1 }
                else -> { run.append(s[i]); i += 1 }
            }
        }
        // Emits any text left after the last marker.
        flush()
    }
}
