package com.tortabex.app.ui

/** Tracks a Study card sliding over a single slot: [opened] counts arrivals of a Study
 *  on top of one slot, [closed] counts dismissals back to the same base slot, and
 *  [leaving] holds the dismissed slot while it slides out. */
private class StudySlide(private var last: List<Slot>) {
    var opened = 0; var closed = 0; var leaving: Slot? = null; var waiting = false
    private fun studyIn(l: List<Slot>) = l.size == 2 && l[1] is Slot.Study
    fun update(now: List<Slot>) {
        // An unchanged list is ignored, so repeats never double-count.
        if (now == last) return
        if (studyIn(now) && last.size < 2) {
            leaving = null; waiting = true; opened++
        } else if (studyIn(last) && now.size == 1 && now[0] == last[0]) {
            leaving = last[1]; closed++
        } else { leaving = null; waiting = false }
        last = now
    }
}
