/*
 * Pairs a verse number with that verse's text as plain data.
 */
package com.tortabex.app.model

data class Verse(val verse: Int, val text: String)
