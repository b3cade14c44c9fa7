package com.tortabex.app.platform

/**
 * Text to speech. Each platform has its own engine.
 */
interface Speech {
    /** Reads [text] aloud at [rate] (1.0 is normal); [onDone] runs when it finishes
     *  or cannot be read. */
    fun speak(text: String, rate: Float, onDone: (completed: Boolean) -> Unit)

    /** Stops whatever is being read, now. */
    fun stop()

    /** Lets go of whatever the engine holds. */
    fun shutdown()

    /** The language to read in. Does nothing by default. */
    fun setLanguage(tag: String) {}
}
