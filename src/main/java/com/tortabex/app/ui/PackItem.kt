/*
 * Draws one pack's card on the Downloads page from three sources: the known pack's description,
 * what the device has of it, and the download site's listing when there is one. The banner loads
 * on the IO dispatcher and appears once it is available. The card's lower part follows the view
 * model's per-id runs, progress and problems. While a run is active, only progress and Stop show.
 * Otherwise, Download, Update and Remove depend on what is here and on the listed version.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.Packs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What this device has of a pack: the downloaded edition, if any, and whether it ships with the app. */
internal class PackHere(val installed: Int?, val builtIn: Boolean, val version: Int?) {
    /**
     * A pack counts as present when it is downloaded or built in. The version is compared
     * separately, against the listed one, to decide whether to offer an update.
     */
    val has: Boolean get() = installed != null || builtIn
}

/**
 * A pack's feature card. Its banner is the one its description names on the download site, else
 * the app's own `packs/<id>.png`.
 */
internal fun packCard(k: Packs.Known): PackCard =
    PackCard(k.banner ?: "packs/${k.id}.png", k.taglineEn ?: k.aboutEn, k.contentsEn.orEmpty())

/** One pack on the Downloads page: its card, what is here, and download (progress, stop), update and remove. */
@Composable
internal fun PackItem(vm: StudyViewModel, k: Packs.Known, here: PackHere?, listed: Packs.Listed?) {
    val card = packCard(k)
    // Keyed on the banner path, so the image reloads only when that path changes.
    val banner by produceState<ImageBitmap?>(null, card.banner) {
        value = withContext(Dispatchers.IO) { assetPictureBitmap(card.banner, vm) }
    }
    OutlinedCard(Modifier.fillMaxWidth().padding(bottom = 12.dp).testTag(k.id)) {
        banner?.let { Image(it, null, Modifier.fillMaxWidth().height(110.dp), contentScale = ContentScale.Crop) }
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(k.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(
                    when {
                        // A download wins over built in when both apply. Otherwise the size shows,
                        // taken from the listing, rounded to the nearest megabyte and at least 1.
                        // For example, 1,600,000 bytes gives (1,600,000 + 500,000) / 1,000,000 =
                        // 2, and 300,000 bytes gives 0, raised to 1. Without a listing, the known
                        // size is used.
                        here?.installed != null -> tr("Downloaded, version {0}", here.installed)
                        here?.builtIn == true -> tr("Built in")
                        else -> tr("{0} MB", listed?.let { ((it.size + 500_000) / 1_000_000).coerceAtLeast(1) } ?: k.sizeMb)
                    },
                    style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(card.tagline, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
            if (card.contentsEn.isNotEmpty()) {
                Text(card.contents, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
            if (listed != null && listed.notes.isNotEmpty()) {
                Text(listed.notes, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
            vm.packProblems[k.id]?.let {
                Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // While a download for this id runs, its progress bar replaces the action buttons.
            // Progress stays at 0 until the view model reports a value.
            if (k.id in vm.packRuns) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(progress = { vm.packProgress[k.id] ?: 0f }, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.stopPack(k.id) }) { Text(tr("Stop")) }
                }
            } else if (here != null) {
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Update is offered only when both versions are known and the listed one is
                    // higher, for example listed 3 over local 2. A missing listing or a missing
                    // local version never counts as newer.
                    val newer = listed != null && here.version != null && listed.version > here.version
                    if (!here.has || newer) {
                        OutlinedButton(onClick = { vm.downloadPack(k.id) }) { Text(if (newer) tr("Update") else tr("Download")) }
                    }
                    // Only downloaded copies can be removed, so a pack that is only built in gets
                    // no Remove button.
                    if (here.installed != null) TextButton(onClick = { vm.removePack(k.id) }) { Text(tr("Remove")) }
                }
            }
        }
    }
}
