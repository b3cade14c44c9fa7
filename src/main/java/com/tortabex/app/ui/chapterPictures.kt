package com.tortabex.app.ui

import com.tortabex.app.data.Illustration
import com.tortabex.app.data.Illustrations

/** Illustrations for this chapter. */
fun chapterPictures(vm: StudyViewModel, b: Int, c: Int): List<Illustration> =
    Illustrations.inChapter(vm.ctx, b, c)
