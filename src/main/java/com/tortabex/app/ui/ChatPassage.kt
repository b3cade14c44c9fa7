/*
 * Holds a labelled passage; copyText writes its label, a newline, then its text.
 */
package com.tortabex.app.ui

data class ChatPassage(val label: String, val text: String)
