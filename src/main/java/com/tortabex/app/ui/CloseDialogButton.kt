/*
 * Renders a Close button that dismisses any open dialog.
 */
package com.tortabex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun CloseDialogButton(dialog: MutableState<DialogKind?>) {
    // Null means no dialog; remember reuses one click lambda across recompositions.
    TextButton(onClick = remember { { dialog.value = null } }) { Text("Close") }
}
