package com.tortabex.app.ui

private class ValidPlaceRef(private val receiver: StudyViewModel) {
    /**
     * Forwards to validPlace, passing row, column and text unchanged.
     */
    operator fun invoke(row: Int, col: Int, text: String) = receiver.validPlace(row, col, text)
}
