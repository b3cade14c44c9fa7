/*
 * Pairs a word's Strong's entry with its text range in the verse to build a word study.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.StudyRepository

suspend fun StudyViewModel.wordStudyAt(version: String, id: Int, word: Int): WordStudy? {
    val strong = study.strongs(version, id).getOrNull(word)
    val verse = text(version).verseText(id).orEmpty()
    val range = StudyRepository.words(verse).getOrNull(word)
    // Null if either index is past the end of its list.
    return if (strong != null && range != null) WordStudy(strong, version, verse.substring(range), id) else null
}
