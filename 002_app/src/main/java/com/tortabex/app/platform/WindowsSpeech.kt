package com.tortabex.app.platform

import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * Windows voices via one long-lived PowerShell process running System.Speech.
 * Commands are framed one per line as `rate|text`; [speak] and [stop]
 * invalidate any older pending callback.
 */
private class WindowsSpeech : Speech {

    private var process: Process? = null
    private var input: Writer? = null
    private var done: ((Boolean) -> Unit)? = null

    /**
     * Always called under this object's lock. Reuses the live process, otherwise starts a new one;
     * returns null when PowerShell cannot be started.
     */
    private fun ensure(): Writer? {
        if (input != null && process?.isAlive == true) return input
        val script =
            "Add-Type -AssemblyName System.Speech; " +
            "\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
            "while ((\$l = [Console]::In.ReadLine()) -ne \$null) { " +
            "\$i = \$l.IndexOf('|'); " +
            "\$s.Rate = [int]\$l.Substring(0, \$i); " +
            "\$s.Speak(\$l.Substring(\$i + 1)); " +
            "[Console]::Out.WriteLine('done'); " +
            "[Console]::Out.Flush() }"
        val p = runCatching {
            ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command", script,
            ).redirectErrorStream(true).start()
        }.getOrNull() ?: return null
        process = p
        input = OutputStreamWriter(p.outputStream, Charsets.UTF_8)
        Thread {
            val reader = BufferedReader(p.inputStream.reader())
            while (true) {
                val line = runCatching { reader.readLine() }.getOrNull() ?: break
                if (line.trim() == "done") {
                    val cb: ((Boolean) -> Unit)?
                    synchronized(this@WindowsSpeech) {
                        // Identity check: a reader thread left over from a destroyed process must
                        // not take the callback owned by a newer process.
                        if (process === p) { cb = done; done = null } else cb = null
                    }
                    cb?.invoke(true)
                }
            }
            // Process output ended (crash or destroy()). A still-pending
            // callback means the speech did not finish cleanly.
            val cb = synchronized(this@WindowsSpeech) {
                // Only the current process's thread clears shared state; after stop() or a restart
                // it finds a different process and leaves everything alone.
                if (process === p) {
                    process = null
                    input = null
                    done.also { done = null }
                } else null
            }
            cb?.invoke(false)
        }.apply { isDaemon = true }.start()
        return input
    }

    override fun speak(text: String, rate: Float, onDone: (Boolean) -> Unit) {
        // A newer speak() supersedes an in-flight one: its pending callback
        // is ended with false.
        val superseded = synchronized(this) { done.also { done = null } }
        if (superseded != null) {
            // Destroying the process cuts the running utterance short; ensure() below starts a
            // fresh one.
            stop()
            superseded(false)
        }
        val w = synchronized(this) { ensure() }
        if (w == null) {
            onDone(false)
            return
        }
        synchronized(this) { done = onDone }
        // Rate on SAPI's -10..10 scale.
        val r = ((rate - 1f) * 8).toInt().coerceIn(-10, 10)
        // Newlines would break the one-command-per-line framing.
        val ok = runCatching {
            w.write("$r|" + text.replace('\n', ' ') + "\n")
            w.flush()
        }.isSuccess
        // A failed write means no "done" line will arrive for this command, so the callback is
        // ended with false here.
        if (!ok) {
            val cb: ((Boolean) -> Unit)?
            synchronized(this) { cb = done; done = null }
            cb?.invoke(false)
        }
    }

    override fun stop() {
        val (p, cb) = synchronized(this) {
            // Clearing process before destroy() makes the reader thread skip its own false
            // callback, so stop() delivers it exactly once.
            Pair(process, done).also { process = null; input = null; done = null }
        }
        p?.destroy()
        cb?.invoke(false)
    }

    override fun shutdown() = stop()
}
