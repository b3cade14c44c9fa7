package com.tortabex.app.platform

/**
 * Plays text by handing it to a system command, so desktop read-aloud needs no native library.
 */
internal class CommandSpeech(
    private val command: (text: String, rate: Float) -> List<String>,
) : Speech {
    private var process: Process? = null
    private var done: ((Boolean) -> Unit)? = null

    override fun speak(text: String, rate: Float, onDone: (Boolean) -> Unit) {
        // Ending the previous utterance first means its callback fires with false before the new
        // one is registered.
        stop()
        val p = runCatching { ProcessBuilder(command(text, rate)).redirectErrorStream(true).start() }.getOrNull()
        if (p == null) {
            onDone(false)
            return
        }
        synchronized(this) {
            process = p
            done = onDone
        }
        Thread {
            // Stdout and stderr are merged and drained so a chatty command can't fill the pipe and
            // block before exiting.
            runCatching { p.inputStream.readAllBytes() } // drain so the process can exit
            val ok = runCatching { p.waitFor() == 0 }.getOrElse { false }
            val cb = synchronized(this) {
                // Only the process still current may report; one replaced or stopped meanwhile
                // stays silent, since stop() already answered its callback.
                if (process === p) {
                    val d = done
                    process = null
                    done = null
                    d
                } else null
            }
            // Called outside the lock so the callback may start another speak() without
            // deadlocking.
            cb?.invoke(ok)
        }.apply { isDaemon = true }.start()
    }

    override fun stop() {
        // Swap out under the lock, then destroy and notify outside it; a second stop() finds
        // nothing and calls nothing.
        val (p, d) = synchronized(this) {
            val old = process to done
            process = null
            done = null
            old
        }
        p?.destroy()
        d?.invoke(false)
    }

    override fun shutdown() = stop()
}
