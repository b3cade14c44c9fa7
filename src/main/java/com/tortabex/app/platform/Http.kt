/*
 * Percent-encodes text for form bodies and query strings, and pulls a bare host out of a URL by
 * substring cuts.
 */
package com.tortabex.app.platform

fun urlEncode(s: String): String {
    val sb = StringBuilder()
    for (b in s.encodeToByteArray()) {
        // Masking makes the signed byte 0..255, so both hex digits index safely; "é" is bytes C3
        // A9, giving %C3%A9.
        val c = b.toInt() and 0xFF
        val safe = c.toChar().let { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in ".-*_" }
        if (safe) sb.append(c.toChar())
        else if (c == ' '.code) sb.append('+')
        else { sb.append('%'); sb.append("0123456789ABCDEF"[c shr 4]); sb.append("0123456789ABCDEF"[c and 0xF]) }
    }
    return sb.toString()
}

/** Just enough URL to know the host. */
fun urlHost(url: String): String? =
    url.substringAfter("://", "").substringBefore('/').substringBefore('?')
        .substringBefore('#').substringAfterLast('@').substringBefore(':').ifEmpty { null }
