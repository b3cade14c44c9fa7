package com.tortabex.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.tortabex.app.model.BookInfo

/** Shows Bible references in editable text as links. The characters are unchanged, so
 * offsets map one to one. */
class RefLinkTransformation(private val books: List<BookInfo>) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val out = text.text.linkedText(books)
        // Identity mapping is right only while linkedText keeps every character; any added or
        // dropped one would misplace cursor and selection.
        return TransformedText(out, OffsetMapping.Identity)
    }
}
