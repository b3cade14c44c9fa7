package com.tortabex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Heading naming the book and chapter whose subjects are listed.
 */
@Composable
fun SubjectListHeader(vm: StudyViewModel, panel: PanelState, itemScope: LazyItemScope) =
    Heading(tr("In {0} {1}", vm.bookTitle(panel.book), panel.chapter))
