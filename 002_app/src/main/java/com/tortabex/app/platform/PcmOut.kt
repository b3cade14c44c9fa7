package com.tortabex.app.platform

/**
 * Output sink for PCM audio samples held as 16-bit shorts.
 */
actual interface PcmOut {
    actual fun write(pcm: ShortArray, count: Int)
    actual fun close()
}
