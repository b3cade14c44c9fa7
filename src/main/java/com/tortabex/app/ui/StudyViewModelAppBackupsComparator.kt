package com.tortabex.app.ui

import okio.Path

/** Orders backup files by name, descending. */
private class StudyViewModelAppBackupsComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int {
        // Comparing b to a reverses natural name order, giving descending.
        return b.name.compareTo(a.name)
    }
}
