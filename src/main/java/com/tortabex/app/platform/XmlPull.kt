/*
 * Scans the string on demand, one event per next() call: next() gathers text, skips comments,
 * processing instructions and declarations, and hands each tag to tag(). Text and attribute values
 * pass through decode(), which resolves the five named entities and numeric references. Depth is
 * shared between next() and tag(): an opening tag raises it at once, but a closing tag lowers it
 * only on the following call. A self-closed tag is reported as START_TAG and then as a synthesized
 * END_TAG.
 */
package com.tortabex.app.platform

/**
 * Minimal pull-parser over a String that emulates a slice of the XmlPull API
 * (START_TAG/END_TAG/TEXT events, attributes, isEmptyElementTag, depth,
 * XML and numeric entity decoding).
 */
class XmlPull(private val s: String) {
    var eventType = START_DOCUMENT; private set
    var name: String? = null; private set
    var text: String = ""; private set
    var isEmptyElementTag = false; private set
    var depth = 0; private set

    private var attrs: Map<String, String> = emptyMap()
    private var i = 0
    private var open = 0
    private var pendingEnd: String? = null   // emitted right after a self-closed start
    /**
     * Set by any END_TAG so the depth drop is deferred, letting the END_TAG report the same depth
     * as its START_TAG; for `<a/>` both events show depth 1 and the next call shows 0.
     */
    private var popNext = false

    companion object {
        const val START_DOCUMENT = 0
        const val END_DOCUMENT = 1
        const val START_TAG = 2
        const val END_TAG = 3
        const val TEXT = 4
    }

    /**
     * The namespace is ignored; lookup is by the raw attribute name, prefix included.
     */
    fun getAttributeValue(namespace: String?, attr: String): String? = attrs[attr]

    fun next(): Int {
        if (popNext) { open--; popNext = false }
        depth = open
        // A pending self-closed name is emitted as END_TAG before any more input is read.
        pendingEnd?.let { pendingEnd = null
            name = it; attrs = emptyMap(); isEmptyElementTag = false
            depth = open; popNext = true; eventType = END_TAG; return eventType }
        // Text is collected across comments, CDATA and processing instructions, so "a<!--x-->b"
        // becomes a single TEXT event "ab".
        val sb = StringBuilder()
        while (i < s.length) {
            if (s[i] != '<') {
                val lt = s.indexOf('<', i).let { if (it < 0) s.length else it }
                sb.append(decode(s.substring(i, lt))); i = lt; continue
            }
            when {
                s.startsWith("<!--", i) -> { val e = s.indexOf("-->", i + 4); i = if (e < 0) s.length else e + 3 }
                s.startsWith("<![CDATA[", i) -> { val e = s.indexOf("]]>", i + 9); val end = if (e < 0) s.length else e
                    // CDATA content is copied without entity decoding.
                    sb.append(s, i + 9, end); i = minOf(end + 3, s.length) }
                s.startsWith("<?", i) -> { val e = s.indexOf("?>", i + 2); i = if (e < 0) s.length else e + 2 }
                s.startsWith("<!", i) -> i = skipDecl(i)
                else -> return if (sb.isNotEmpty()) { text = sb.toString(); name = null; attrs = emptyMap()
                    isEmptyElementTag = false; eventType = TEXT; eventType } else tag()
            }
        }
        if (sb.isNotEmpty()) { text = sb.toString(); name = null; attrs = emptyMap(); isEmptyElementTag = false; eventType = TEXT; return eventType }
        eventType = END_DOCUMENT; return eventType
    }

    private fun skipDecl(start: Int): Int {
        var k = start + 2; var bracket = 0
        // Brackets are counted so a DOCTYPE internal subset containing '>' is skipped as one
        // declaration.
        while (k < s.length) { when (s[k]) { '[' -> bracket++; ']' -> bracket--; '>' -> if (bracket <= 0) return k + 1 }; k++ }
        return s.length
    }

    private fun tag(): Int {
        val close = findTagEnd(i)
        val body = s.substring(i + 1, close); i = close + 1
        if (body.startsWith("/")) {
            name = body.substring(1).trim(); attrs = emptyMap(); isEmptyElementTag = false
            depth = open; popNext = true; eventType = END_TAG; return eventType
        }
        val selfClose = body.endsWith("/")
        val inner = if (selfClose) body.dropLast(1) else body
        val nm = inner.takeWhile { !it.isWhitespace() }
        name = nm
        attrs = parseAttrs(inner.substring(nm.length))
        isEmptyElementTag = selfClose
        open++; depth = open
        if (selfClose) pendingEnd = nm
        eventType = START_TAG
        return eventType
    }

    private fun findTagEnd(start: Int): Int {
        // Quote tracking keeps a '>' inside an attribute value from ending the tag.
        var k = start + 1; var quote: Char? = null
        while (k < s.length) {
            val c = s[k]
            if (quote != null) { if (c == quote) quote = null }
            else if (c == '"' || c == '\'') quote = c
            else if (c == '>') return k
            k++
        }
        return s.length - 1
    }

    private fun parseAttrs(t: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var j = 0
        while (j < t.length) {
            while (j < t.length && t[j].isWhitespace()) j++
            val ks = j
            while (j < t.length && t[j] != '=' && !t[j].isWhitespace()) j++
            val key = t.substring(ks, j)
            while (j < t.length && t[j].isWhitespace()) j++
            if (j < t.length && t[j] == '=') {
                j++; while (j < t.length && t[j].isWhitespace()) j++
                if (j < t.length && (t[j] == '"' || t[j] == '\'')) {
                    val q = t[j]; val vs = j + 1; val ve = t.indexOf(q, vs).let { if (it < 0) t.length else it }
                    // An unterminated quote takes the rest of the tag as the value; entries with
                    // an empty key are dropped.
                    if (key.isNotEmpty()) out[key] = decode(t.substring(vs, ve)); j = ve + 1
                } else { val vs = j
                    while (j < t.length && !t[j].isWhitespace()) j++
                    if (key.isNotEmpty()) out[key] = decode(t.substring(vs, j)) }
            } else if (key.isNotEmpty()) {
                // A name without '=' maps to itself, so `checked` yields checked="checked".
                out[key] = key
            }
        }
        return out
    }

    private fun decode(t: String): String {
        if ('&' !in t) return t
        val sb = StringBuilder(t.length); var k = 0
        while (k < t.length) {
            val c = t[k]
            if (c == '&') {
                val semi = t.indexOf(';', k)
                // An '&' with no later ';' is kept as literal text.
                if (semi > k) {
                    val ent = t.substring(k + 1, semi)
                    val rep: String? = when {
                        ent == "amp" -> "&"; ent == "lt" -> "<"; ent == "gt" -> ">"
                        ent == "quot" -> "\""; ent == "apos" -> "'"
                        ent.startsWith("#x") || ent.startsWith("#X") -> ent.substring(2).toIntOrNull(16)?.let { codePoint(it) }
                        ent.startsWith("#") -> ent.substring(1).toIntOrNull()?.let { codePoint(it) }
                        else -> null
                    }
                    // Unknown or unparsable entities are not replaced; the '&' is appended as is
                    // and scanning goes on from the next character.
                    if (rep != null) { sb.append(rep); k = semi + 1; continue }
                }
            }
            sb.append(c); k++
        }
        return sb.toString()
    }

    private fun codePoint(cp: Int): String =
        if (cp < 0x10000) cp.toChar().toString()
        else { val v = cp - 0x10000
            // Code points above the BMP become a surrogate pair: for 0x1F600, v is 0xF600, giving
            // 0xD83D and 0xDE00.
            String(charArrayOf((0xD800 + (v shr 10)).toChar(), (0xDC00 + (v and 0x3FF)).toChar())) }
}
