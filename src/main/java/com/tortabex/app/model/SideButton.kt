package com.tortabex.app.model

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** The tool bound to the side button, if any. */
enum class SideButton(val labelEn: String, val tool: Tool?) {
    ERASER(trKey("Eraser"), Tool.ERASER),
    LASSO(trKey("Lasso"), Tool.LASSO),
    /**
     * OFF has no tool, so readers of `tool` must handle null.
     */
    OFF(trKey("Nothing"), null);

    val label: String get() = tr(labelEn)
}
