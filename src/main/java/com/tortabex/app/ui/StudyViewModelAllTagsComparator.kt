/*
 * Compares strings by lowercased form, so strings differing only in case compare equal.
 */
package com.tortabex.app.ui

/** Case-insensitive ordering for [allTags]. */
private class StudyViewModelAllTagsComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = a.lowercase().compareTo(b.lowercase())
}
