/*
 * Pairs each related id that has a lexicon entry with its gloss, ordering lowercase-xlit entries
 * first, then by the number after the id's first character.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.LexEntry

internal suspend fun relatedEntries(vm: StudyViewModel, strong: String): List<Pair<LexEntry, String>> =
    vm.smart.related(strong).mapNotNull { vm.study.lexicon(it) }
        .sortedWith(compareBy({ it.xlit.firstOrNull()?.isUpperCase() == true }, { it.id.drop(1).toIntOrNull() ?: 0 }))
        .map { e -> e to vm.smart.gloss(e.id) }
