/*
 * Immutable value holding a Long id with title and body text; equality compares all three.
 */
package com.tortabex.app.data

data class StudyEntry(val id: Long, val title: String, val body: String)
