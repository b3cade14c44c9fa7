package com.tortabex.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.Pictures
import okio.Buffer

/**
 * Reads an image asset and decodes it to an [ImageBitmap].
 *
 * Returns null on any I/O or decode failure.
 */
fun loadBitmapFromAssets(context: AppContext, path: String): ImageBitmap? {
    return try {
        val buffer = Buffer()
        // use closes the asset stream even if copying throws.
        context.assets.open(path).use { buffer.writeAll(it) }
        Pictures.decode(buffer.readByteArray(), 1100)
    } catch (_: Throwable) {
        // Catching Throwable means errors such as OutOfMemoryError also return null.
        null
    }
}
