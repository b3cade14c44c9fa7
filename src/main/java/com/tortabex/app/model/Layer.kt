/*
 * Describes one drawing layer of a page; opacity defaults to fully opaque.
 */
package com.tortabex.app.model

import com.tortabex.app.ui.tr

/** One drawing layer of a page. */
data class Layer(
    val id: Long,
    val name: String,
    val color: Int,
    val visible: Boolean,
    val locked: Boolean,
    val sort: Int,
    val opacity: Float = 1f,
) {
    /**
     * Only the exact stored name "My Notes" goes through tr; any other layer name shows as typed.
     */
    val shown: String get() = if (name == "My Notes") tr("My Notes") else name
}
