/*
 * Pairs a book, chapter and verse position with its text; being a data class, instances with equal
 * fields compare equal.
 */
package com.tortabex.app.model

data class SearchHit(val book: Int, val chapter: Int, val verse: Int, val text: String)
