package com.tortabex.app.data

/**
 * An illustration painted for a passage, stored as a WebP asset inside
 * [folder]. Illustrations are listed in study/illustrations.tsv and matched
 * to the verses from [chapter]:[verse] to [endChapter]:[endVerse].
 */
data class Illustration(
    val book: Int,
    val chapter: Int,
    val verse: Int,
    val endChapter: Int,
    val endVerse: Int,
    /** What kind of illustration this is, as written in the source. */
    val kind: String,
    /** Asset name inside [folder], without the .webp. */
    val file: String,
    /** Plain sentence shown with the painting. */
    val caption: String,
    /** Where the circle rests, as written in the source. */
    val look: String,
    /** Chapter of the Look verse. */
    val lookChapter: Int,
    /** Verse of the Look verse. */
    val lookVerse: Int,
    /** The painting's pixel height; its width is taken as 1100. */
    val height: Int,
    /** Positions of the painting's readable words. Empty when the painting needs none. */
    val labels: List<PictureLabel> = emptyList(),
    /** The asset folder the painting lives in. */
    val folder: String = "illustrations",
) {
    /**
     * The path always ends in .webp, so "ark" in "illustrations" gives "illustrations/ark.webp".
     */
    val asset: String get() = "$folder/$file.webp"
    /** Width/height of the painting itself. */
    val aspect: Float get() = 1100f / height
}
