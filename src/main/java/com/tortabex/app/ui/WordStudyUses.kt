/*
 * Lists occurrences of a strong id in one version, reading verse text from that version.
 */
package com.tortabex.app.ui

internal suspend fun usesOf(vm: StudyViewModel, version: String, strong: String) =
    vm.study.occurrences(version, strong) { vm.text(version).verseText(it) }
