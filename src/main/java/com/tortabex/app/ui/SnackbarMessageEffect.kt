/*
 * Shows each new view model message in a short snackbar with an optional Undo action, running it
 * if tapped.
 */
package com.tortabex.app.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun SnackbarMessageEffect(vm: StudyViewModel, snackbar: SnackbarHostState) {
    LaunchedEffect(vm.message) {
        val message = vm.message ?: return@LaunchedEffect
        val undo = vm.messageUndo
        // Taking the undo out first keeps it tied to this message only.
        vm.messageUndo = null
        // Suspends until the snackbar ends; a new message restarts the effect and cancels this
        // wait.
        val result = snackbar.showSnackbar(
            message = message,
            actionLabel = if (undo == null) null else "Undo",
            withDismissAction = false,
            duration = SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) undo?.invoke()
        // Only clear the message if no newer one replaced it meanwhile
        if (vm.message == message) vm.message = null
    }
}
