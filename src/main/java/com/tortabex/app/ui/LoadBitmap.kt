package com.tortabex.app.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.tortabex.app.platform.exists
import com.tortabex.app.platform.Pictures
import com.tortabex.app.platform.readBytes

/**
 * Load an image from [StudyViewModel.imagesDir]; null if the file is missing.
 */
internal fun StudyViewModel.loadBitmap(file: String): ImageBitmap? {
    // Missing files give null before readBytes runs, so no read is attempted.
    val f = imagesDir.resolve(file)
    return if (!f.exists()) null else Pictures.decode(f.readBytes(), 1200)
}
