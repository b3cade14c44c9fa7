package com.tortabex.app.ui

/**
 * The kinds of dialog the UI can show.
 */
private enum class DialogKind { PICKER, SEARCH, LAYERS, ABOUT, RESTORE, SETTINGS, STATS }
