package com.tortabex.app.ui

/** One tappable chip on a verse row, picking which popover opens. */
enum class VerseChip { COMMENTARY, COMPARE, ORIGINAL, REFS }
