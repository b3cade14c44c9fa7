/*
 * Returns null for every argument and ignores its input.
 */
package com.tortabex.app.ui

internal object BookPickerSectionNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
