package com.tortabex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The reading statistics: days, time and days in a row, the achievements, and the books read in. */
@Composable
internal fun ReadingStatsDialog(vm: StudyViewModel, onDismiss: () -> Unit) {
    val stats by produceState<ReadingStats?>(null) { value = withContext(Dispatchers.IO) { vm.readingStats() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
        title = { Text(tr("Reading stats")) },
        text = {
            val s = stats ?: return@AlertDialog
            LazyColumn(Modifier.heightIn(max = 560.dp).width(480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Figure(Icons.Filled.CalendarMonth, "${s.days}", tr("Reading days"), Modifier.weight(1f))
                        Figure(Icons.Filled.Schedule, readingTime(s.seconds), tr("Time reading"), Modifier.weight(1f))
                        Figure(Icons.Filled.LocalFireDepartment, "${s.streak}", tr("Days in a row"), Modifier.weight(1f))
                    }
                }
                if (s.days == 0) item {
                    Text(tr("Nothing read yet. Time spent reading on the Bible door counts here."), style = MaterialTheme.typography.bodyMedium)
                }
                item { Text(tr("Achievements"), style = MaterialTheme.typography.titleMedium) }
                items(s.achievements, key = { it.id }) { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(achievementIcon(a.id), null, Modifier.size(28.dp),
                            tint = if (a.earned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                        Column(Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(a.title, style = MaterialTheme.typography.titleSmall)
                            Text(a.about, style = MaterialTheme.typography.bodySmall)
                            LinearProgressIndicator(progress = { a.progress }, Modifier.fillMaxWidth().padding(top = 4.dp))
                        }
                        Text(if (a.earned) tr("Earned") else "${a.have} / ${a.need}",
                            Modifier.padding(start = 12.dp), style = MaterialTheme.typography.labelMedium)
                    }
                }
                if (s.books.isNotEmpty()) item { Text(tr("Books"), style = MaterialTheme.typography.titleMedium) }
                items(s.books, key = { it.book }) { b ->
                    Column {
                        Row {
                            Text(b.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            Text(readingTime(b.seconds), style = MaterialTheme.typography.labelMedium)
                        }
                        Text(tr("{0} of {1} chapters", b.chaptersRead, b.chapters), style = MaterialTheme.typography.bodySmall)
                        LinearProgressIndicator(progress = { b.chaptersRead.toFloat() / b.chapters }, Modifier.fillMaxWidth().padding(top = 4.dp))
                    }
                }
            }
        },
    )
}

@Composable
private fun Figure(icon: ImageVector, value: String, label: String, modifier: Modifier) {
    ElevatedCard(modifier) {
        Column(Modifier.padding(12.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Text(value, style = MaterialTheme.typography.titleLarge)
            Text(label, style = MaterialTheme.typography.labelSmall)
        }
    }
}

private fun achievementIcon(id: String): ImageVector = when (id) {
    "first-day", "week", "month" -> Icons.Filled.CalendarMonth
    "streak" -> Icons.Filled.LocalFireDepartment
    "chapters" -> Icons.Filled.AutoStories
    "book" -> Icons.Filled.WorkspacePremium
    "hours" -> Icons.Filled.Schedule
    else -> Icons.Filled.Star
}
