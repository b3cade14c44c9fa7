/*
 * Turns a function from item to content type into an index lookup over the given list.
 */
package com.tortabex.app.ui

class NotesListItemContentType(
    private val contentType: (NotesListItem) -> Any?,
    private val items: List<NotesListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
