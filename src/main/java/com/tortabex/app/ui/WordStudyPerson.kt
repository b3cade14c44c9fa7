/*
 * Resolves the name for a strong id in the verse of the starting study.
 */
package com.tortabex.app.ui

internal suspend fun personForStrong(vm: StudyViewModel, strong: String, start: WordStudy) =
    vm.study.nameForStrong(strong, start.verseId)
