package com.tortabex.app.platform

import java.io.BufferedInputStream
import okio.Source
import okio.buffer
import okio.source
import org.tukaani.xz.XZInputStream

/**
 * Decompression is lazy and happens as the returned source is read.
 */
fun xz(packed: Source): Source {
    // xz-java reads from an InputStream, so expose the okio source as a buffered one.
    val raw = packed.buffer().inputStream().let {
        // An already buffered stream is not wrapped again; otherwise a 64 KiB buffer is added.
        if (it is BufferedInputStream) it else BufferedInputStream(it, 64 * 1024)
    }
    return XZInputStream(raw).source()
}
