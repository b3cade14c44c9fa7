package com.tortabex.app.platform

// Speech engine backed by an external synthesis command run once per utterance;
// stopping destroys the running process.
/**
 * Plays text by handing it to a system command, so desktop read-aloud needs no native library.
 */
internal class CommandSpeech(
    private val command: (text: String, rate: Float, language: String) -> List<String>,
) : Speech {
    @Volatile private var language = "en"
    private var process: Process? = null
    private var done: ((Boolean) -> Unit)? = null

    override fun setLanguage(tag: String) { language = tag }

    override fun speak(text: String, rate: Float, onDone: (Boolean) -> Unit) {
        // Ends any running utterance first, so its callback reports false before this one starts.
        stop()
        val process = runCatching {
            ProcessBuilder(command(text, rate, language))
                .redirectErrorStream(true)
                .start()
        }.getOrNull()
        if (process == null) {
            // The synthesis command couldn't be started.
            onDone(false)
            return
        }
        synchronized(this) {
            this.process = process
            this.done = onDone
        }
        Thread {
            // Draining the merged output keeps the process from blocking on a full pipe before
            // waitFor can return.
            runCatching { process.inputStream.readAllBytes() }
            val ok = runCatching { process.waitFor() == 0 }.getOrDefault(false)
            val callback = synchronized(this) {
                // Identity check: stop() or a newer speak() already took this process and handled
                // its callback.
                if (this.process !== process) return@Thread  // stopped, not finished
                val cb = done
                this.process = null
                this.done = null
                cb
            }
            // Called outside the lock so the callback may start another speak() without
            // deadlocking.
            callback?.invoke(ok)
        }.apply { isDaemon = true }.start()
    }

    override fun stop() {
        // Swap out under the lock, then destroy and notify outside it; a second stop() finds
        // nothing and calls nothing.
        val p: Process?
        val cb: ((Boolean) -> Unit)?
        synchronized(this) {
            p = process
            cb = done
            process = null
            done = null
        }
        // Destroyed and reported outside the lock, so the callback never runs while holding it.
        p?.destroy()
        cb?.invoke(false)  // stopped: reported as not spoken
    }

    override fun shutdown() = stop()
}
