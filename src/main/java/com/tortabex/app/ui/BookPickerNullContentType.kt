/*
 * Content-type function that returns null for every item it is given.
 */
package com.tortabex.app.ui

private object BookPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
