/*
 * A function object that ignores its argument and always returns null.
 */
package com.tortabex.app.ui

private object BookmarkNullKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
