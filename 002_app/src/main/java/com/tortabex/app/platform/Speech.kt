package com.tortabex.app.platform

/**
 * Single-engine speech: the bare engine surface the app's player calls.
 */
interface Speech {
    /**
     * Speak [text] at [rate] (1.0 is normal speed).
     * [onDone] reports whether the utterance finished (`true`) or failed
     * (`false`).
     */
    fun speak(text: String, rate: Float, onDone: (Boolean) -> Unit)
    /**
     * Only speak reports an outcome; stop and shutdown take no callback.
     */
    fun stop()
    fun shutdown()
}
