/*
 * Turns one illustration into an ImageBitmap and caches it under the given key. Maps are rendered
 * on the Default dispatcher from map data, land shapes and optional art, while other kinds are
 * read from a pack asset on IO and decoded. Any exception yields null and leaves the cache
 * untouched. Stored keys are kept in recency order and capped at 24.
 */
package com.tortabex.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import com.tortabex.app.data.BibleMaps
import com.tortabex.app.data.Illustration
import com.tortabex.app.data.Packs
import com.tortabex.app.platform.Pictures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer

internal class IllustrationBitmapStore(private val illustration: Illustration, private val viewModel: StudyViewModel, private val key:String, private val fonts: FontFamily.Resolver?) {
    suspend fun load() {
                val bmp: ImageBitmap? = withContext(if (illustration.kind == "map") Dispatchers.Default else Dispatchers.IO) {
                    runCatching {
                        if (illustration.kind == "map") {
                            // A missing map here, or a null font resolver below, throws, and
                            // runCatching turns that into a null bitmap.
                            val (m, t) = BibleMaps.ofPicture(viewModel.ctx, illustration)!!
                            val a = BibleMaps.artPath(m)
                            // missing or unreadable map art is tolerated; the map is rendered without it
                            val bs = runCatching { Buffer().also { b -> viewModel.ctx.assets.open(a).use { b.writeAll(it) } }.readByteArray() }.getOrNull()
                            val art = bs?.let { Pictures.decode(it, 1200) }
                            renderMapPicture(m, t, LandsMap.load(viewModel.ctx), fonts!!, art)
                        } else {
                            val bytes = Buffer().also { b -> Packs.open(viewModel.ctx, illustration.asset).use { b.writeAll(it) } }.readByteArray()
                            Pictures.decode(bytes, 1100)
                        }
                    }.getOrNull()
                }
                if (bmp != null) {
                    viewModel.bitmaps[key] = bmp
                    // Removing the key and appending it keeps the list ordered from least to most
                    // recently stored.
                    viewModel.shownIllustrations.remove(key); viewModel.shownIllustrations.addLast(key)
                    while (viewModel.shownIllustrations.size > 24) {
                        // A 25th key evicts the oldest one and also clears its requested mark, so
                        // it can be requested again.
                        val old = viewModel.shownIllustrations.removeFirst(); viewModel.bitmaps.remove(old); viewModel.requestedBitmaps.remove(old)
                    }
                }
            }
}
