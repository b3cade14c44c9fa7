/*
 * Immutable value pairing a title with two integers; nothing checks that start precedes end.
 */
package com.tortabex.app.data

data class SmartReflection(val title: String, val start: Int, val end: Int)
