package com.tortabex.app.ui

import com.tortabex.app.platform.PcmOut
import com.tortabex.app.platform.openPcmOut
import com.tortabex.app.platform.startThread
import kotlin.math.hypot
import kotlin.random.Random

/**
 * The soft sound of writing: filtered noise whose loudness follows the speed of the pen, with a
 * texture per tool. The audio line opens on the first stroke; with none on this machine the
 * sound stays silent.
 */
class WritingSound(private val open: (rate: Int, minBufferSamples: Int) -> PcmOut? = ::openPcmOut) {
    enum class Texture(
        /** How much of each new noise sample passes the low-pass filter: higher is brighter. */
        val brightness: Float,
        /** Loudness at full speed. */
        val gain: Float,
    ) {
        PEN(0.55f, 0.10f), HIGHLIGHTER(0.22f, 0.14f), ERASER(0.08f, 0.22f)
    }

    private val lock = Object()
    @Volatile private var texture: Texture? = null
    @Volatile private var target = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastTime = 0L
    private var started = false
    @Volatile private var silent = false

    /** A stroke starts at ([x], [y]) at [timeMs]; it makes no sound until it moves. */
    fun start(texture: Texture, x: Float, y: Float, timeMs: Long) {
        if (silent) return
        lastX = x; lastY = y; lastTime = timeMs
        synchronized(lock) {
            this.texture = texture
            target = 0f
            if (!started) {
                started = true
                startThread("writing-sound") { play() }
            }
            lock.notifyAll()
        }
    }

    /** The pen moved to ([x], [y]) at [timeMs]; faster and firmer strokes sound louder. */
    fun move(x: Float, y: Float, pressure: Float, timeMs: Long, density: Float) {
        if (silent || texture == null) return
        val dt = (timeMs - lastTime).coerceAtLeast(1L)
        // Speed in dp per ms: about 1.5 is a brisk stroke.
        val speed = hypot(x - lastX, y - lastY) / density.coerceAtLeast(0.1f) / dt
        val firm = if (pressure > 0f) 0.5f + 0.5f * pressure.coerceAtMost(1f) else 1f
        target = (speed / 1.5f).coerceIn(0f, 1f) * firm
        lastX = x; lastY = y; lastTime = timeMs
    }

    /** The stroke ended: the sound fades out. */
    fun stop() {
        texture = null
        target = 0f
    }

    private fun play() {
        val out = open(RATE, CHUNK)
        if (out == null) {
            silent = true
            return
        }
        val buf = ShortArray(CHUNK)
        val random = Random(7)
        var level = 0f
        var low = 0f
        var shade = Texture.PEN
        try {
            while (true) {
                synchronized(lock) {
                    while (texture == null && level < 0.0005f) {
                        level = 0f
                        lock.wait()
                    }
                }
                texture?.let { shade = it }
                val aim = target * shade.gain
                for (i in 0 until CHUNK) {
                    // The level glides toward its aim so the sound never clicks.
                    level += (aim - level) * 0.004f
                    low += (random.nextFloat() * 2f - 1f - low) * shade.brightness
                    buf[i] = (low * level * Short.MAX_VALUE).toInt().coerceIn(-32767, 32767).toShort()
                }
                out.write(buf, CHUNK)
            }
        } catch (_: InterruptedException) {
        } finally {
            out.close()
        }
    }

    private companion object {
        const val RATE = 22050
        /** 20 ms of sound per write. */
        const val CHUNK = 441
    }
}
