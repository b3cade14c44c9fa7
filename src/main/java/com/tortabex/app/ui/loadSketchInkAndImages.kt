/*
 * Loads margin data for the sketch's book, with the chapter always fixed at 1.
 */
package com.tortabex.app.ui

import com.tortabex.app.model.Sketch

fun StudyViewModel.loadSketchInkAndImages(sketch: Sketch) = user.loadMargin(sketch.book, 1)
