/*
 * A function object that ignores its argument and always returns null.
 */
package com.tortabex.app.ui

private object BookPickerNullKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
