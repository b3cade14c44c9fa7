package com.tortabex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import com.tortabex.app.data.RefLinks
import com.tortabex.app.model.BookInfo

private val LINK = SpanStyle(color = Color(0xFF1E63B4), textDecoration = TextDecoration.Underline)

/** This text with its Bible references shown as links; every character stays where it is. */
fun String.linkedText(books: List<BookInfo>): AnnotatedString = buildAnnotatedString {
    append(this@linkedText)
    for (link in RefLinks.find(this@linkedText, books)) addStyle(LINK, link.start, link.end)
}
