package com.tortabex.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.readText

/**
 * The bundled user guide: a small markdown file, one `## Section` per topic, with pictures embedded as
 * `![caption](file)`.
 */
object HelpGuide {

    /** Read `help/guide.md` from the assets and split it into the intro plus the sections. */
    fun load(context: AppContext): Pair<String, List<HelpSection>> {
        val md = context.assets.readText("help/guide.md")
        return parse(md)
    }

    /** The file's intro (the text before the first `## Heading`, `# ` lines skipped) and one [HelpSection] per `## Heading`. */
    fun parse(text: String): Pair<String, List<HelpSection>> {
        val intro = StringBuilder()
        val out = mutableListOf<HelpSection>()
        var heading: String? = null
        var body = mutableListOf<String>()
        for (raw in text.lines()) {
            val line = raw.trimEnd()
            when {
                // A `# ` line is dropped wherever it appears, even inside a section. `## ` lines
                // never match here because their second character is `#`.
                line.startsWith("# ") -> continue
                line.startsWith("## ") -> {
                    // This closes the previous section before a new one starts. The last section
                    // is closed after the loop.
                    heading?.let { out.add(HelpSection(it, body)) }
                    heading = line.removePrefix("## ").trim()
                    body = mutableListOf()
                }
                // Intro lines are joined with spaces into one paragraph, so blank lines and line
                // breaks are lost.
                heading == null -> if (line.isNotBlank()) intro.append(line).append(' ')
                else -> if (line.isNotBlank()) body.add(line)
            }
        }
        heading?.let { out.add(HelpSection(it, body)) }
        // Empty text gives an empty intro and no sections.
        return intro.toString().trim() to out
    }

    /** The (file, caption) of an embedded picture, or null for a body line. */
    fun picture(line: String): Pair<String, String>? =
        PICTURE.matchEntire(line.trim())?.run { groupValues[2] to groupValues[1] }

    /** Inline markup to styled spans: `**bold**`, `*italic*`. A `\` makes the next character literal. */
    fun inline(s: String): AnnotatedString = buildAnnotatedString {
        var bold = false
        var italic = false
        val run = StringBuilder()
        fun flush() {
            if (run.isEmpty()) return
            withStyle(
                SpanStyle(
                    fontWeight = if (bold) FontWeight.SemiBold else null,
                    fontStyle = if (italic) FontStyle.Italic else null,
                ),
            ) { append(run.toString()) }
            run.clear()
        }
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // A lone `\` at the very end falls through and is kept as a literal character.
                c == '\\' && i + 1 < s.length -> {
                    run.append(s[i + 1])
                    i += 2
                }
                // This is checked before the single `*`, so `**` toggles bold rather than toggling
                // italic twice.
                s.startsWith("**", i) -> {
                    flush()
                    bold = !bold
                    i += 2
                }
                // An unclosed marker is not an error. Its style simply stays on to the end of the
                // string.
                c == '*' -> {
                    flush()
                    italic = !italic
                    i++
                }
                else -> {
                    run.append(c)
                    i++
                }
            }
        }
        // Emits any text left after the last marker.
        flush()
    }

    /**
     * The groups are greedy, so the caption may contain `]` and the file runs to the final `)`.
     */
    private val PICTURE = Regex("^!\\[(.*)]\\((.+)\\)$")
}
