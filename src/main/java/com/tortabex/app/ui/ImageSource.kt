package com.tortabex.app.ui

// Where to get the image from.
internal enum class ImageSource(val label: String) {
    /**
     * Each label is the text shown for that choice.
     */
    GALLERY("From the gallery"),
    CAMERA("Take a photo"),
    FILES("From files"),
    CLIPBOARD("Paste from clipboard"),
}
