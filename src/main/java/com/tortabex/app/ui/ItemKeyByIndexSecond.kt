/*
 * Returns key(items[index]), so each position's key comes from its stored item.
 */
package com.tortabex.app.ui

private class ItemKeyByIndexSecond(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
