/*
 * Key function that returns null for every item it is given.
 */
package com.tortabex.app.ui

object SearchItemDefaultKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
