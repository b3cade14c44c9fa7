/*
 * Renders a Restore Files button that closes the dialog and then starts the file picker.
 */
package com.tortabex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun RestoreFilesButton(
    restoreLauncher: (List<String>) -> Unit,
    dialog: MutableState<DialogKind?>,
) {
    TextButton(
        onClick = remember(restoreLauncher) { {
            dialog.value = null
            // MIME types passed to the launcher: zip, generic binary, or any file.
            restoreLauncher(listOf("application/zip", "application/octet-stream", "*/*"))
        } },
    ) { Text("Restore Files") }
}
