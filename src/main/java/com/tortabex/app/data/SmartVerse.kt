/*
 * Immutable value holding an id, a numeric score and its list of reason strings.
 */
package com.tortabex.app.data

data class SmartVerse(val id: Int, val score: Double, val reasons: List<String>)
