/*
 * Shows a dialog listing every layer in the view model's order, one row each, with a button that
 * adds a layer and a Done button that only dismisses. Each row lets the user make its layer the
 * active one, rename it in place, flip its visibility or lock, or ask for an export. Every change
 * goes straight to the view model. The export request is handed to the caller through
 * onExportLayer with the layer's id.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tortabex.app.model.Layer

/**
 * The drawing layers: choose the one new ink goes on, show or hide each, lock it, rename it,
 * export its ink with the page, or add a new one.
 */
@Composable
fun LayersDialog(vm: StudyViewModel, onExportLayer: (Long) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Layers")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Reads vm.layers on each recomposition, so a layer added with the New layer
                // button shows up as a new row.
                for (layer in vm.layers) LayerRow(vm, layer, onExportLayer)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Done")) } },
        dismissButton = {
            TextButton(onClick = { vm.addLayer(tr("Layer {0}", vm.layers.size + 1)) }) { Text(tr("New layer")) }
        },
    )
}

/**
 * Holds one layer's controls. The radio, eye and lock buttons send the inverse or chosen value to
 * the view model, and the icons show the layer's current state.
 */
@Composable
private fun LayerRow(vm: StudyViewModel, layer: Layer, onExportLayer: (Long) -> Unit) {
    // Null means the name is shown as text. A string is the draft being typed. The state is keyed
    // on layer.id, so a row that comes to show a different layer drops any open draft.
    var renaming by remember(layer.id) { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("layer ${layer.id}")) {
        // Checked only when the active layer's id matches this row's. If there is no active layer,
        // no radio is checked.
        RadioButton(selected = vm.activeLayer()?.id == layer.id, onClick = { vm.setActiveLayer(layer.id) })
        Box(Modifier.size(12.dp).clip(CircleShape).background(Color(layer.color)))
        Spacer(Modifier.width(8.dp))
        // The delegated var is copied into a local val so it can be smart-cast to non-null below.
        val name = renaming
        if (name != null) {
            OutlinedTextField(name, { renaming = it }, Modifier.width(180.dp), singleLine = true)
            // A blank draft closes the editor without renaming. Any other draft is trimmed before
            // it is saved, so "  Notes " is stored as "Notes".
            IconButton(onClick = {
                if (name.isNotBlank()) vm.renameLayer(layer.id, name.trim())
                renaming = null
            }) { Icon(Icons.Filled.Check, tr("Rename")) }
        } else {
            // Tapping the name opens the editor, with the layer's shown name as the first draft.
            Text(layer.shown, Modifier.width(180.dp).clickable { renaming = layer.shown }.padding(vertical = 8.dp))
        }
        // Sends the opposite of the current visibility. The content description names the action a
        // tap will take, not the current state.
        IconButton(onClick = { vm.setLayerVisible(layer.id, !layer.visible) }, modifier = Modifier.testTag("eye ${layer.id}")) {
            Icon(if (layer.visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, if (layer.visible) tr("Hide") else tr("Show"))
        }
        IconButton(onClick = { vm.setLayerLocked(layer.id, !layer.locked) }) {
            Icon(if (layer.locked) Icons.Filled.Lock else Icons.Filled.LockOpen, if (layer.locked) tr("Unlock") else tr("Lock"))
        }
        // Only reports the layer id. The caller decides how the export runs.
        IconButton(onClick = { onExportLayer(layer.id) }) { Icon(Icons.Filled.PictureAsPdf, tr("Export as PDF")) }
    }
}
