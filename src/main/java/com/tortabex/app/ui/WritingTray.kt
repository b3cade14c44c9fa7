/*
 * Builds the writing tray as a horizontally scrolling row of controls bound to a StudyViewModel.
 * Each control reads a vm property to show its state and writes that property back on tap, so the
 * next recomposition shows the change. Whether the highlighter is the current tool decides which
 * palette, chosen colour and width list appear, and which vm fields a tap writes. WriteToggle
 * opens the tray by setting vm.writing, and the tray's close button clears it. Layer information
 * comes from vm.activeLayer() for both the icon's description and the label beside it, while
 * opening the layer list is left to the onLayers callback.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tortabex.app.model.Tool

/** The writing tray's Layers icon, described as "Layers · {name}" when a layer is active. */
@Composable
private fun LayersIcon(vm: StudyViewModel) {
    // With a layer named "Notes" active, the description reads Layers · Notes after translation
    // fills {0}.
    val active = vm.activeLayer()
    // No active layer gives plain "Layers"; otherwise the layer's shown name follows the dot.
    val sub = active?.let { tr("Layers · {0}", it.shown) } ?: tr("Layers")
    Icon(Icons.Filled.Layers, contentDescription = sub)
}

/** The button in a reading panel's bar that opens and closes the writing tray. */
@Composable
internal fun WriteToggle(vm: StudyViewModel) {
    // Both the checked state and the tint come from vm.writing, so the toggle stays in step when
    // the tray's close button sets it to false.
    IconToggleButton(checked = vm.writing, onCheckedChange = { vm.writing = it }, modifier = Modifier.testTag("write")) {
        Icon(Icons.Filled.Draw, tr("Write"), tint = if (vm.writing) vm.pageTheme.accent else vm.pageTheme.chromeInk)
    }
}

/**
 * The writing tray, open while writing: the tools, the colours and widths of the pen and the
 * highlighter, undo and redo, the ink lock, a new text box, and the layers.
 */
@Composable
internal fun WritingTray(vm: StudyViewModel, onLayers: () -> Unit) {
    val theme = vm.pageTheme
    Row(
        Modifier.fillMaxWidth().background(theme.chrome).horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp).height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tap only ever sets vm.tool, never clears it, so tapping the checked tool leaves it
        // chosen; only the button whose tool equals vm.tool shows as checked.
        for ((tool, icon) in TRAY_TOOLS) {
            FilledIconToggleButton(checked = vm.tool == tool, onCheckedChange = { vm.tool = tool }, modifier = Modifier.testTag("tool ${tool.name}")) {
                Icon(icon, tool.label)
            }
        }
        VerticalDivider(Modifier.padding(horizontal = 8.dp, vertical = 10.dp))
        // Every tool but the highlighter, including eraser, lasso and select, shows and edits the
        // pen's colours and widths.
        val highlighter = vm.tool == Tool.HIGHLIGHTER
        val colors = if (highlighter) StudyViewModel.HIGHLIGHT_COLORS else StudyViewModel.PEN_COLORS
        val chosen = if (highlighter) vm.highlightColor else vm.penColor
        // Only the swatch equal to the chosen colour gets the 3 dp accent ring; the rest get a 0
        // dp border.
        for (c in colors) {
            Box(
                Modifier.padding(3.dp).size(26.dp).clip(CircleShape).background(Color(c))
                    .border(if (c == chosen) 3.dp else 0.dp, theme.accent, CircleShape)
                    .clickable { if (highlighter) vm.highlightColor = c else vm.penColor = c },
            )
        }
        Spacer(Modifier.width(8.dp))
        val widths = if (highlighter) HIGHLIGHTER_WIDTHS else PEN_WIDTHS
        for (w in widths) {
            // Widths are compared by exact float equality, so a stored width that is not in the
            // list leaves no dot lit.
            val on = vm.currentWidth(highlighter) == w
            Box(Modifier.size(32.dp).clip(CircleShape).clickable { if (highlighter) vm.highlighterWidth = w else vm.penWidth = w },
                contentAlignment = Alignment.Center) {
                // Dot size is the width capped at 20, divided by 1.2, plus 3: pen 1.5 gives 4.25
                // dp, and highlighter 22 caps to 20 for about 19.7 dp, still inside the 32 dp tap
                // area.
                Box(Modifier.size((w.coerceAtMost(20f) / 1.2f + 3f).dp).clip(CircleShape).background(if (on) theme.accent else theme.chromeInk.copy(alpha = 0.5f)))
            }
        }
        VerticalDivider(Modifier.padding(horizontal = 8.dp, vertical = 10.dp))
        // Undo and redo are greyed out whenever vm.canUndo or vm.canRedo is false.
        IconButton(onClick = vm::undo, enabled = vm.canUndo) { Icon(Icons.AutoMirrored.Filled.Undo, tr("Undo")) }
        IconButton(onClick = vm::redo, enabled = vm.canRedo) { Icon(Icons.AutoMirrored.Filled.Redo, tr("Redo")) }
        // The icon shows the current state, and the description names what a tap would do: locked
        // ink shows the closed lock with "Unlock ink".
        IconToggleButton(checked = vm.inkLocked, onCheckedChange = { vm.inkLocked = it }) {
            Icon(if (vm.inkLocked) Icons.Filled.Lock else Icons.Filled.LockOpen, if (vm.inkLocked) tr("Unlock ink") else tr("Lock ink"))
        }
        // The button only raises vm.textBoxRequest; nothing in this file clears it.
        IconButton(onClick = { vm.textBoxRequest = true }) { Icon(Icons.Filled.TextFields, tr("Text box")) }
        PictureButton()
        IconButton(onClick = onLayers, modifier = Modifier.testTag("layers")) { LayersIcon(vm) }
        // With no active layer, orEmpty leaves an empty label beside the icon.
        Text(vm.activeLayer()?.shown.orEmpty(), color = theme.chromeInk, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.width(8.dp))
        IconButton(onClick = { vm.writing = false }) { Icon(Icons.Filled.Close, tr("Close the tray")) }
    }
}

/**
 * The order of these pairs is the order of the tool buttons in the tray.
 */
private val TRAY_TOOLS: List<Pair<Tool, ImageVector>> = listOf(
    Tool.PEN to Icons.Filled.Edit, Tool.HIGHLIGHTER to Icons.Filled.BorderColor, Tool.ERASER to Icons.Filled.AutoFixNormal,
    Tool.LASSO to Icons.Filled.Gesture, Tool.SELECT to Icons.Filled.PanTool,
)

/** The widths offered, in dp. */
private val PEN_WIDTHS = listOf(1.5f, 2.5f, 4.5f)
/**
 * These values are compared against vm.currentWidth(true) to light the chosen dot.
 */
private val HIGHLIGHTER_WIDTHS = listOf(10f, 14f, 22f)
