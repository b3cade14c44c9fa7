package com.tortabex.app.platform

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.max

fun openPcmOut(rate: Int, minBufferSamples: Int): PcmOut? = try {
    // 16-bit signed, mono, little-endian. At 44100 Hz the minimum buffer is 4410 samples, which is
    // 8820 bytes.
    val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
    // Fails (e.g. no output device) are caught below and yield null.
    val line = AudioSystem.getSourceDataLine(format)
    // Buffer at least 0.1 s of 16-bit mono audio.
    line.open(format, max(minBufferSamples * 2, rate / 10 * 2))
    line.start()
    object : PcmOut {
        // Reused across chunks (grow-only).
        private var bytes = ByteArray(0)

        override fun write(pcm: ShortArray, count: Int) {
            // Two bytes per sample. count must not exceed pcm.size.
            if (bytes.size < count * 2) bytes = ByteArray(count * 2)
            for (i in 0 until count) {
                val v = pcm[i].toInt()
                // Low byte first, matching the little-endian format opened above.
                bytes[2 * i] = v.toByte()
                bytes[2 * i + 1] = (v shr 8).toByte()
            }
            line.write(bytes, 0, count * 2)      // blocks until the bytes are accepted
        }
        override fun close() {
            // Drain plays out the queued audio before closing. Shutdown errors are ignored.
            runCatching { line.drain(); line.close() }
        }
    }
} catch (_: Throwable) {
    // Callers must treat null as "no audio output available".
    null
}

fun startThread(name: String, block: () -> Unit) {
    Thread(block, name).apply {
        // A daemon thread does not keep the JVM alive at exit.
        isDaemon = true
        priority = Thread.MAX_PRIORITY
    }.start()
}
