/*
 * Turns the view model's search request flag into opening the search dialog.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
fun SearchRequestEffect(vm: StudyViewModel, dialog: MutableState<DialogKind?>) {
    LaunchedEffect(vm.searchRequested) {
        if (vm.searchRequested) {
            vm.searchRequested = false
            // With another dialog open the request is dropped, because the flag is already reset.
            if (dialog.value == null) dialog.value = DialogKind.SEARCH
        }
    }
}
