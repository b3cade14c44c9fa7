package com.tortabex.app.platform

actual fun nowMillis(): Long = System.currentTimeMillis()
/**
 * Monotonic, so wall-clock changes do not affect it. Use it for intervals, not for timestamps.
 */
actual fun uptimeMillis(): Long = System.nanoTime() / 1_000_000
