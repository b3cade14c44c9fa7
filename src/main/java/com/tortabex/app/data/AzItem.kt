/*
 * Holds what was gathered for one A–Z entry: names, aids, and dictionary and topic ids. Categories
 * and summary are computed from these lists on each read.
 */
package com.tortabex.app.data

import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trn

class AzItem(val key: String, var title: String) {
    var article: String? = null
    val names = ArrayList<AzName>()
    val dictionaries = ArrayList<Long>()
    val topics = ArrayList<Long>()
    val seeDictionaries = ArrayList<Long>()
    val seeTopics = ArrayList<Long>()
    val aids = ArrayList<AidEntry>()
    var category: AzCategory? = null
    var alsoIn: List<AzCategory> = emptyList()
    var aliases: List<String> = emptyList()
    internal var aliasKeys: List<String> = emptyList()

    val dictionary: Long? get() = dictionaries.firstOrNull()
    val topic: Long? get() = topics.firstOrNull()

    val categories: Set<AzCategory>
        get() {
            // An explicit category wins: the set is that category plus alsoIn, and the inferred
            // rules below are skipped.
            category?.let { own -> return setOf(own) + alsoIn }
            val found = mutableSetOf<AzCategory>()
            if (names.any { !it.place }) found.add(AzCategory.PEOPLE)
            if (names.any { it.place }) found.add(AzCategory.PLACES)
            if (aids.any { it.kind == AidKind.CUSTOM }) found.add(AzCategory.CUSTOMS)
            if (aids.any { it.kind != AidKind.CUSTOM }) found.add(AzCategory.SYMBOLS)
            // With nothing inferred, this falls back to TOPICS, so the set is never empty.
            if (found.isEmpty()) found.add(AzCategory.TOPICS)
            return found
        }

    /** How much there is to say about this thing. */
    val weight: Int
        get() = (names.maxOfOrNull { it.refs } ?: 0) + aids.size * 20 + (dictionaries.size + topics.size) * 5

    val sources: Int get() = names.size + aids.size + dictionaries.size + topics.size

    val summary: String
        get() {
            // Order of preference: article, then the first aid's first sentence, then a single
            // name's non-blank brief, then a count of names.
            article?.let { return it }
            aids.firstOrNull()?.let { firstSentence(it.text) }?.let { return it }
            names.singleOrNull()?.brief?.takeIf { it.isNotBlank() }?.let { return it }
            // Counts apply only to two or more names, and mixed people and places get the combined
            // wording. A lone name without a brief yields an empty string.
            if (names.size > 1 && names.all { !it.place }) return trn(names.size, "{0} person", "{0} people", names.size)
            if (names.size > 1 && names.all { it.place }) return trn(names.size, "{0} place", "{0} places", names.size)
            if (names.size > 1) return tr("{0} people and places", names.size)
            return ""
        }
}
