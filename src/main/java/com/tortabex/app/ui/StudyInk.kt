package com.tortabex.app.ui

import com.tortabex.app.model.InkStroke

/** 学习页浮层用的书卷号：皆为负数，不与真书卷号相撞。 */
object StudyInk {
    const val DICTIONARY = -1; const val TOPIC = -2
    const val COMMENTARY = -3
    const val NAME = -4
    const val CROSSREF = -5
    const val INTRO = -6
    const val CUSTOM = -8
    const val SYMBOL = -9
    const val AZ = -11
    fun isStudy(book: Int) = book < 0      // 浮层书卷号皆负
    /** 区间标记：荧光笔画的点长度为三，且第三个值为此标码。 */
    const val RANGE = -7777f
    /**
     * A range mark needs a highlighter stroke of exactly three points whose third is RANGE.
     */
    fun isRange(s: InkStroke) =
        s.isHighlight && s.points.size == 3 && s.points[2] == RANGE
}
