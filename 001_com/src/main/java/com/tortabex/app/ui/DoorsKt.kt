package com.tortabex.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.tortabex.app.data.Packs
import com.tortabex.app.platform.Pictures
import kotlinx.coroutines.CoroutineScope
import okio.Buffer
import okio.source

// Reads the picture from an installed pack if it has the file, else from the app assets; null on any failure.
private suspend fun CoroutineScope.loadBitmap(maxSide: Int, vm: StudyViewModel, path: String): ImageBitmap? = runCatching {
    val buffer = Buffer()
    // A pack copy takes precedence over the bundled asset; use closes the source even if copying
    // throws.
    if (Packs.hasFile(vm.ctx, path)) Packs.open(vm.ctx, path).use(buffer::writeAll)
    else vm.ctx.assets.open(path).source().use(buffer::writeAll)
    // The whole file is held in memory before decoding.
    Pictures.decode(buffer.readByteArray(), maxSide)
}.getOrNull()
