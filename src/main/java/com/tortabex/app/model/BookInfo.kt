/*
 * Describes one book by numeric id, display name, OSIS code and chapter count.
 */
package com.tortabex.app.model

data class BookInfo(val id: Int, val name: String, val osis: String, val chapters: Int)
