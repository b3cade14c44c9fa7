package com.tortabex.app.platform

import okio.Path

// No-op on desktop.
actual fun excludeFromBackup(path: Path) {}
