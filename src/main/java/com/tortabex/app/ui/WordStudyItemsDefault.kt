package com.tortabex.app.ui

/** Default content type for word study list items: always none. */
object WordStudyItemsDefault : (Any?) -> Nothing? {
    /**
     * The Nothing? return type permits only null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
