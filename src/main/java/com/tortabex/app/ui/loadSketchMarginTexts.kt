/*
 * Returns user.loadTexts for the sketch's book, with the chapter always fixed at 1.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Sketch

fun StudyViewModel.loadSketchMarginTexts(sketch: Sketch) = user.loadTexts(sketch.book, 1)
