package com.tortabex.app.platform

import okio.FileSystem

// Desktop uses the real OS filesystem directly.
val fs: FileSystem get() = FileSystem.SYSTEM
