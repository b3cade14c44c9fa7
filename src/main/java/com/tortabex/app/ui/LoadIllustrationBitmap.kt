package com.tortabex.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.tortabex.app.data.Illustration
import com.tortabex.app.platform.Pictures
import okio.Buffer

/** Decodes an illustration's image bundled in the app assets; null if it can't be read or decoded. */
internal suspend fun StudyViewModel.loadIllustrationBitmap(illustration: Illustration): ImageBitmap? =
    runCatching {
        // The asset is read fully into memory, its stream closed by use even when reading fails.
        val bytes = Buffer().apply {
            ctx.assets.open(illustration.asset).use { s -> writeAll(s) }
        }.readByteArray()
        Pictures.decode(bytes, 1100)
    }.getOrNull()
