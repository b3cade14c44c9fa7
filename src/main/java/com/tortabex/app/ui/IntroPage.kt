package com.tortabex.app.ui

/** One screen of the walkthrough. */
internal class IntroPage(
    val label: String,
    val title: String,
    val body: String,
    /** The takeaway, set apart from the rest. `null` = nothing to underscore. */
    val strong: String?,
    val quote: String,
    val ref: String,
    /** The picture shown on this page. */
    val picture: String,
    /** Alt text for the picture (screen readers). */
    val alt: String,
    /** Renders on the light page (false) or the dark field (true). */
    val dark: Boolean,
    /** Where the page lands on screen, 0 (left) .. 1 (right). */
    val focusX: Float = 0f,
)
