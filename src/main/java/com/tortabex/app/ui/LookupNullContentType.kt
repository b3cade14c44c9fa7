package com.tortabex.app.ui

// Default content type of the lookup list's items: none.
internal object LookupNullContentType : (Any?) -> Any? {
    /**
     * Every item shares one null content type, so any row can be reused.
     */
    override fun invoke(lookupItem: Any?): Any? = null
}
