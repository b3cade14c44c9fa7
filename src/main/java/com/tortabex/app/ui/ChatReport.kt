package com.tortabex.app.ui

/** Shown in place of an answer the user has reported. */
val REPORTED_NOTE = trKey("You reported this answer, so it's hidden.")
/** Where reports go. */
const val REPORT_ADDRESS = "support@mail.example"

/** Why an answer gets reported. */
val REPORT_REASONS =
    listOf(trKey("Wrong or misleading about the Bible"), trKey("Offensive or harmful"), trKey("Something else"))
/** A mailto uri carrying the reported Q&A, written to support. */
fun reportMail(question: ChatEntry?, answer: ChatEntry, reason: String, comment: String): String {
    val body = buildString {
        append(tr("Reason: ")).append(reason).append("\n")
        if (comment.isNotBlank()) append(tr("Comment: ")).append(comment.trim()).append("\n")
        // With no question, only the answer is sent.
        question?.let { append("\nQuestion:\n").append(copyText(it)).append("\n") }
        append("\nAnswer:\n").append(copyText(answer))
    }
    // Subject and body are encoded separately, so an '&' in a reason becomes %26 and cannot split
    // the query.
    return "mailto:$REPORT_ADDRESS" +
        "?subject=${mailEncode("Ink & Word chat report: $reason")}" +
        "&body=${mailEncode(body)}"
}

/** Percent-encodes for a mailto uri (ASCII letters, digits and RFC 3986 unreserved marks stay literal). */
fun mailEncode(s: String): String = buildString {
    for (b in s.encodeToByteArray()) {
        // Masking undoes the signed Byte, so 0xC3 becomes 195 rather than -61.
        val c = b.toInt() and 0xff
        // && binds before ||. The c < 128 test keeps UTF-8 bytes such as 0xC3 from passing as
        // Latin-1 letters, so "é" becomes %C3%A9 and a space becomes %20.
        if (c.toChar().isLetterOrDigit() && c < 128 || c.toChar() in "-._~") append(c.toChar())
        else append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xf])
    }
}
