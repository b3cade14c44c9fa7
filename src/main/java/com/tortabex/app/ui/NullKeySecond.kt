/*
 * Maps every item, null included, to the same null result.
 */
package com.tortabex.app.ui

private object NullKeySecond : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
