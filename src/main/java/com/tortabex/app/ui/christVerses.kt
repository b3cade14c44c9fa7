package com.tortabex.app.ui

import com.tortabex.app.data.Christ

/** Verse numbers of this chapter marked by Christ. */
fun christVerses(vm: StudyViewModel, b: Int, c: Int): Set<Int> =
    Christ.verses(vm.ctx, b, c)
