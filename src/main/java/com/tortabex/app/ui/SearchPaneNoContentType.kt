package com.tortabex.app.ui

// Default per-item lambda: yields null for every item.
object SearchPaneNoContentType : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so every item gets null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
