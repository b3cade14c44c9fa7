/*
 * Names eight dialog kinds as a fixed set of enum constants.
 */
package com.tortabex.app.ui

enum class DialogKind { PICKER, MARKS, SEARCH, LAYERS, ABOUT, RESTORE, SETTINGS, STATS }
