/*
 * Holds a keyed, titled list of help pages; HelpBook flattens them.
 */
package com.tortabex.app.ui

data class HelpGroup(
    val key: String,
    val title: String,
    val pages: List<HelpPage>
)
