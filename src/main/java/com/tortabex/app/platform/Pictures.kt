/*
 * Decodes encoded image bytes with Skia, shrinking any image whose longer side exceeds maxSide.
 * decode yields a Compose bitmap for display, while prepare re-encodes it and returns the bytes,
 * whether PNG was used, and the height-to-width ratio. Both return null on any failure.
 */
package com.tortabex.app.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import kotlin.math.roundToInt

/**
 * Desktop image decoding and downscaling, done with Skia.
 */
object Pictures {
    private fun scaled(img: Image, maxSide: Int): Image {
        // The scale comes from the longer side, so 4000x3000 with maxSide 1000 gives 0.25 and a
        // 1000x750 result.
        val scale = maxSide.toFloat() / maxOf(img.width, img.height)
        if (scale >= 1f) return img
        // Coercing to 1 keeps a very thin image from getting a zero dimension.
        val w = (img.width * scale).roundToInt().coerceAtLeast(1)
        val h = (img.height * scale).roundToInt().coerceAtLeast(1)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.drawImageRect(img, Rect.makeWH(w.toFloat(), h.toFloat()))
        return surface.makeImageSnapshot()
    }

    fun decode(bytes: ByteArray, maxSide: Int): ImageBitmap? = runCatching {
        scaled(Image.makeFromEncoded(bytes), maxSide).toComposeImageBitmap()
    }.getOrNull()

    fun prepare(bytes: ByteArray, maxSide: Int): Triple<ByteArray, Boolean, Float>? = runCatching {
        val img = scaled(Image.makeFromEncoded(bytes), maxSide)
        val png = !img.isOpaque // keep transparency; opaque images go to JPEG
        val data = img.encodeToData(if (png) EncodedImageFormat.PNG else EncodedImageFormat.JPEG, 88)
            ?: return@runCatching null
        // The ratio is height over width, so a 1000x750 image gives 0.75.
        Triple(data.bytes, png, img.height.toFloat() / img.width)
    }.getOrNull()
}
