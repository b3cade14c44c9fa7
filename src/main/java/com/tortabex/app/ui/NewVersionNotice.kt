/*
 * Shows a floating card about a newer version in one of three states read from the view model. A
 * store update that is ready offers a restart, and an update being fetched shows a waiting line.
 * Otherwise a found version offers to get it or to put it off. Nothing is drawn while no version
 * is found and no update is being fetched or ready.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.tortabex.app.AppConfig

/** The notice of a newer version: where to get it, or, once a store update is fetched, a restart. */
@Composable
internal fun NewVersionNotice(vm: StudyViewModel, modifier: Modifier = Modifier) {
    val found = vm.newVersion
    if (found == null && !vm.newVersionGetting && !vm.newVersionReady) return
    val uriHandler = LocalUriHandler.current
    Surface(modifier.padding(24.dp), shape = RoundedCornerShape(12.dp), tonalElevation = 6.dp, shadowElevation = 6.dp) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            when {
                // Ready is checked before getting, so when both flags are set the restart is what
                // shows.
                vm.newVersionReady -> {
                    Text(tr("The new version is ready"))
                    // finishPlayUpdate may be null, and then the button does nothing.
                    TextButton(onClick = { AppConfig.finishPlayUpdate?.invoke() }) { Text(tr("Restart")) }
                }
                vm.newVersionGetting -> Text(tr("Getting the new version…"), Modifier.padding(vertical = 12.dp))
                else -> {
                    Text(if (found.isNullOrEmpty()) tr("A new version is available") else tr("Version {0} is available", found))
                    TextButton(onClick = {
                        // Where no browser can be started, the address is shown instead.
                        vm.getNewVersion { url -> runCatching { uriHandler.openUri(url) }.onFailure { vm.message = tr("Couldn't open {0}", url) } }
                    }) { Text(tr("Get it")) }
                    // Later clears the found version; both update flags are false in this branch,
                    // so the early return hides the card on the next recomposition.
                    TextButton(onClick = { vm.newVersion = null }) { Text(tr("Later")) }
                }
            }
        }
    }
}
