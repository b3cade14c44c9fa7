/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.tortabex.app.ui

object NotesListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
