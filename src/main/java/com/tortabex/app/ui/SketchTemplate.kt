package com.tortabex.app.ui

import com.tortabex.app.model.Drawn
import com.tortabex.app.model.Paper

/**
 * A sketch-page template: its paper and the starting elements that [items] makes for a template environment.
 */
class SketchTemplate(
    val id: String,
    val nameEn: String,
    val aboutEn: String,
    val paper: Paper,
    val items: (TemplateEnv) -> List<Drawn>,
) {
    /**
     * Both getters call tr on every read; nothing translated is cached.
     */
    val name: String get() = tr(nameEn)
    val about: String get() = tr(aboutEn)
}
