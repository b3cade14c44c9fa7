package com.tortabex.app.ui

import com.tortabex.app.data.StudyRepository

// Everything the word-study sheet needs, for one word in one verse. Null when the verse
// has no Strong's number or no word at that position.
internal fun StudyViewModel.wordStudy(version: String, id: Int, word: Int): WordStudy? {
    val tagged = study.strongs(version, id).getOrNull(word) ?: return null
    val text = text(version).verseText(id).orEmpty()
    // A missing verse gives empty text, so this returns null instead of throwing.
    val range = StudyRepository.words(text).getOrNull(word) ?: return null
    // One word index picks both the Strong's entry and the text range, so both lists must count
    // words alike.
    return WordStudy(tagged, version, text.substring(range), id)
}
