package com.tortabex.app.ui

/**
 * One achievement — progress toward a milestone, and whether it's earned.
 */
data class Achievement(
    val id: String,
    val title: String,
    val about: String,
    val have: Int,
    val need: Int,
) {
    /**
     * Counts beyond the milestone still count as earned; e.g. have 12, need 10.
     */
    val earned: Boolean get() = have >= need
    /** 0..1, the share of [need] reached so far. */
    val progress: Float get() = (have.toFloat() / need).coerceIn(0f, 1f)
}
