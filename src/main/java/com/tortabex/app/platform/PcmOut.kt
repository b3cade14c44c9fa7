/*
 * Declares a closable sink taking ShortArray PCM buffers with a sample count.
 */
package com.tortabex.app.platform

interface PcmOut {
    fun write(pcm: ShortArray, count: Int)
    fun close()
}
