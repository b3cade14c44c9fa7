package com.tortabex.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.tortabex.app.platform.nowMillis
import kotlinx.coroutines.delay

/** The lengths a focus time can be started with, in minutes. */
private val FOCUS_MINUTES = listOf(15, 25, 45)

/** The Home door's focus timer: start a focus time of a few minutes, see what is left, end it early. */
@Composable
internal fun FocusTimerCard(vm: StudyViewModel) {
    val until = vm.focusUntil
    ElevatedCard(Modifier.fillMaxWidth()) {
        ListItem(
            leadingContent = { Icon(Icons.Filled.Schedule, null) },
            headlineContent = {
                if (until == 0L) Text(tr("Focus time"))
                else {
                    val left by produceState(until - nowMillis(), until) {
                        while (true) {
                            value = until - nowMillis()
                            delay(1000)
                        }
                    }
                    val s = (left.coerceAtLeast(0) + 999) / 1000
                    Text(tr("Focus time: {0} left", "%d:%02d".format(s / 60, s % 60)))
                }
            },
            trailingContent = {
                Row {
                    if (until == 0L) FOCUS_MINUTES.forEach { m -> TextButton(onClick = { vm.startFocus(m) }) { Text(tr("{0} min", m)) } }
                    else TextButton(onClick = { vm.endFocus(false) }) { Text(tr("End now")) }
                }
            },
        )
    }
}
