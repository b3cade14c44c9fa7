/*
 * Value class pairing a title with a Passage, a verse range in one book.
 */
package com.tortabex.app.data

data class OutlineItem(val title: String, val passage: Passage)
