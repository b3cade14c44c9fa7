/*
 * Turns a function from item to key into an index lookup over the given list.
 */
package com.tortabex.app.ui

class NotesListItemKeyAt(
    private val key: (NotesListItem) -> Any,
    private val items: List<NotesListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
