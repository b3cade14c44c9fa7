package com.tortabex.app.ui

/** Note shown on an answer the user reported. */
const val REPORTED_NOTE = "You reported this answer, so it's hidden."

/** Where reports go. */
const val REPORT_ADDRESS = "support@chat-reports.example"

/** Why an answer gets reported. */
val REPORT_REASONS = listOf(
    "Wrong or misleading about the Bible",
    "Offensive or harmful",
    "Something else"
)

/**
 * Build the report mailto: URI for one assistant turn plus the user question
 * that produced it.
 */
fun reportMail(
    question: ChatEntry?,
    answer: ChatEntry,
    reason: String,
    comment: String
): String {
    val body = buildString {
        append("Reason: ").append(reason).append("\n")
        if (comment.isNotBlank()) append("Comment: ").append(comment.trim()).append("\n")
        // The question section is left out when no user turn is given.
        if (question != null) append("\nQuestion:\n").append(question.copyText()).append("\n")
        append("\nAnswer:\n").append(answer.copyText())
    }
    // Subject and body are encoded so an '&' or '=' in the reason or comment cannot split the
    // query.
    return "mailto:$REPORT_ADDRESS" +
        "?subject=" + mailEncode("Ink & Word chat report: $reason") +
        "&body=" + mailEncode(body)
}

/** UTF-8 percent-encoding that keeps only RFC 3986 unreserved characters plain. */
fun mailEncode(s: String): String = buildString {
    for (b in s.encodeToByteArray()) {
        // Masking undoes the signed Byte, so 0xC3 becomes 195 rather than -61.
        val c = b.toInt() and 0xFF
        // Here && binds before ||, so only ASCII letters and digits and "-._~" stay plain. Every
        // byte of a multi-byte character is escaped.
        if (c.toChar().isLetterOrDigit() && c < 0x80 || c.toChar() in "-._~") {
            append(c.toChar())
        } else {
            // Two uppercase hex digits per byte, so a space becomes %20.
            append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xF])
        }
    }
}
