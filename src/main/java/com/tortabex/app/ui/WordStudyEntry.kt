/*
 * Looks up the lexicon entry for a strong id through vm.study.
 */
package com.tortabex.app.ui

internal suspend fun lexiconEntry(vm: StudyViewModel, strong: String) = vm.study.lexicon(strong)
