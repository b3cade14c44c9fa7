package com.tortabex.app.ui

import com.tortabex.app.model.Drawn
import com.tortabex.app.model.Paper

/**
 * 草图模板：一组带版面的起手元素，由 items 按模板环境生成。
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
