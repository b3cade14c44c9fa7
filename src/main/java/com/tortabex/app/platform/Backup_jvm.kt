package com.tortabex.app.platform

import okio.Path

/** Excludes an app-created file from device backups where the platform
 *  supports it; no-op elsewhere. */
// No-op on desktop.
fun Path.excludeFromBackup() {}
