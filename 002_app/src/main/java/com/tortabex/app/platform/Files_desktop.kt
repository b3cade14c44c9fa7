package com.tortabex.app.platform

import okio.FileSystem

// Desktop uses the real OS filesystem directly.
actual val fs: FileSystem get() = FileSystem.SYSTEM
