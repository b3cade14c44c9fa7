/*
 * Defines three top-level destinations, each with a stored label key, a label and a Material icon.
 */
package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Home
import androidx.compose.ui.graphics.vector.ImageVector

enum class Door(val labelEn: String) {
    HOME(trKey("Home")),
    BIBLE(trKey("Bible")),
    MINE(trKey("My notes"));

    /**
     * Getter, not stored, so tr runs again on every read of label.
     */
    val label: String get() = tr(labelEn)

    val icon: ImageVector get() = when (this) {
        HOME -> Icons.Filled.Home
        BIBLE -> Icons.AutoMirrored.Filled.MenuBook
        MINE -> Icons.Filled.EditNote
    }
}
