/*
 * Loads picture bytes from an HTTP(S) URL, reusing a disk-cached copy when present, or from the
 * app's bundled assets, then decodes them to an ImageBitmap; any failure returns null.
 */
package com.tortabex.app.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.tortabex.app.platform.Pictures
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.httpRequest
import com.tortabex.app.platform.isFile
import com.tortabex.app.platform.mkdirs

import okio.Buffer
import okio.buffer

internal fun assetPictureBitmap(path: String, vm: StudyViewModel): ImageBitmap? = try {
    val bytes: ByteArray = if (path.startsWith("https://") || path.startsWith("http://")) {
        // Remote pictures are cached under packs/.banners by their file name
        val dir = vm.ctx.filesDir.resolve("packs").resolve(".banners").mkdirs()
        // Only the text after the last slash names the cache file, so URLs ending in the same name
        // share one file.
        val file = dir.resolve(path.substringAfterLast('/'))
        if (file.isFile()) fs.source(file).buffer().use { it.readByteArray() }
        else {
            // A status other than 200 makes takeIf yield null, so !! throws and the catch returns
            // null before anything is cached.
            val b = httpRequest(path).takeIf { it.status == 200 }!!.body
            fs.sink(file).buffer().use { it.write(b) }
            b
        }
    } else vm.ctx.assets.open(path).use { s -> Buffer().also { it.writeAll(s) }.readByteArray() }
    Pictures.decode(bytes, 1200)
} catch (e: Throwable) { null }
