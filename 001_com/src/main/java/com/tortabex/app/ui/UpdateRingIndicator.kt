package com.tortabex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The update ring: a circular ring that fills while downloads run;
 *  a checkmark when they're done. */
@Composable
internal fun UpdateRingIndicator(vm: StudyViewModel) {
    val c = MaterialTheme.colorScheme
    // Once updatesDone is set, the checkmark replaces the ring whatever updateFraction holds.
    if (vm.updatesDone) {
        Icon(Icons.Filled.Check, contentDescription = tr("Downloads updated"),
            modifier = Modifier.size(20.dp), tint = c.primary)
    } else {
        // Progress is clamped to 0.03..1, so a fraction of 0 still draws a visible sliver and
        // anything above 1 draws a full ring.
        CircularProgressIndicator(
            progress = { vm.updateFraction.coerceIn(0.03f, 1.0f) },
            modifier = Modifier.size(18.dp),
            color = c.primary,
            strokeWidth = 2.dp,
            trackColor = c.outlineVariant,
        )
    }
}
