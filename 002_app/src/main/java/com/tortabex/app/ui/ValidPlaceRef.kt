package com.tortabex.app.ui

/**
 * Function reference to [StudyViewModel.validPlace].
 */
internal fun StudyViewModel.validPlaceRef(): (Int, Int, String) -> Triple<Int, Int, String> = this::validPlace
