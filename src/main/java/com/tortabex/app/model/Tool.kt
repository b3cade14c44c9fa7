/*
 * Enumerates the drawing tools; each keeps an English label key and looks up its display label
 * through tr each time label is read.
 */
package com.tortabex.app.model

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

/** The drawing tools. */
enum class Tool(val labelEn: String) {
    PEN(trKey("Pen")),
    HIGHLIGHTER(trKey("Highlighter")),
    ERASER(trKey("Eraser")),
    LASSO(trKey("Lasso")),
    SELECT(trKey("Select"));

    val label: String get() = tr(labelEn)
}
