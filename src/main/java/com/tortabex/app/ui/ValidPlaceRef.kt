/*
 * Exposes validPlace as a function value bound to one view model; the class forwards the same call
 * through invoke.
 */
package com.tortabex.app.ui

/**
 * Function reference to [StudyViewModel.validPlace].
 */
internal fun StudyViewModel.validPlaceRef(): (Int, Int, String) -> Triple<Int, Int, String> = this::validPlace

private class ValidPlaceRef(private val receiver: StudyViewModel) {
    operator fun invoke(row: Int, col: Int, text: String) = receiver.validPlace(row, col, text)
}
