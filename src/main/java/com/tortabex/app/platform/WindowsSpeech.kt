package com.tortabex.app.platform

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer

// Keeps one Windows SpeechSynthesizer via System.Speech in a persistent PowerShell session.
internal class WindowsSpeech : Speech {
    private var process: Process? = null

    @Volatile
    private var language = "en"
    private var input: Writer? = null
    private var done: ((Boolean) -> Unit)? = null

    override fun setLanguage(tag: String) {
        language = tag
    }

    /**
     * Always called under this object's lock. Reuses the live process, otherwise starts a new one;
     * returns null when PowerShell cannot be started.
     */
    private fun ensure(): Writer? {
        if (input != null && process?.isAlive == true) return input
        // Each input line is "rate|culture|text". Split(…, 3) keeps any '|' inside the text, and a
        // failed voice lookup keeps the previous voice. "done" is written after each utterance.
        val script = "Add-Type -AssemblyName System.Speech; ${'$'}s = New-Object System.Speech.Synthesis.SpeechSynthesizer; ${'$'}r = New-Object System.IO.StreamReader([Console]::OpenStandardInput(), [Text.Encoding]::UTF8); while ((${'$'}l = ${'$'}r.ReadLine()) -ne ${'$'}null) { ${'$'}p = ${'$'}l.Split('|', 3); ${'$'}s.Rate = [int]${'$'}p[0]; try { ${'$'}s.SelectVoiceByHints('NotSet', 'NotSet', 0, [Globalization.CultureInfo]${'$'}p[1]) } catch {}; ${'$'}s.Speak(${'$'}p[2]); [Console]::Out.WriteLine('done'); [Console]::Out.Flush() }"
        val p = runCatching {
            ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return null
        process = p
        input = OutputStreamWriter(p.outputStream, Charsets.UTF_8)
        val reader = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8), 8192)
        Thread {
            while (true) {
                val line = runCatching { reader.readLine() }.getOrNull() ?: break
                if (line.trim() == "done") {
                    // Checking process !== p stops a replaced or stopped session's thread from
                    // firing the newer callback.
                    val cb = synchronized(this) {
                        if (process !== p) null else done.also { done = null }
                    }
                    cb?.invoke(true)
                }
            }
            // End of output means the session died. Clearing it makes the next speak start a new
            // one.
            // Process output ended (crash or destroy()). A still-pending
            // callback means the speech did not finish cleanly.
            val cb = synchronized(this) {
                // Only the current process's thread clears shared state; after stop() or a restart
                // it finds a different process and leaves everything alone.
                if (process !== p) null else done.also {
                    done = null
                    process = null
                    input = null
                }
            }
            cb?.invoke(false)
        }.apply { isDaemon = true }.start()
        return input
    }

    override fun speak(text: String, rate: Float, onDone: (Boolean) -> Unit) {
        // A pending utterance is stopped and reported as false before the new one starts.
        // Destroying the process cuts the running utterance short; ensure() below starts a
        // fresh one.
        synchronized(this) { done.also { done = null } }?.let { prev -> stop(); prev(false) }
        val w = synchronized(this) { ensure() } ?: return onDone(false)
        synchronized(this) { done = onDone }
        // Rate 1.0 gives 0, 1.5 gives 4, and 2.25 or more gives 10.
        // Rate on SAPI's -10..10 scale.
        val r = ((rate - 1f) * 8).toInt().coerceIn(-10, 10)
        val ok = runCatching {
            // Newlines would split one request into several, so they become spaces.
            w.write("$r|${if (language == "en") "en-US" else language}|${text.replace('\r', ' ').replace('\n', ' ')}\n")
            w.flush()
        }.isSuccess
        // A failed write means no "done" line will arrive for this command, so the callback is
        // ended with false here.
        if (!ok) synchronized(this) { done.also { done = null } }?.invoke(false)
    }

    override fun stop() {
        val (p, cb) = synchronized(this) {
            // Clearing process before destroy() makes the reader thread skip its own false
            // callback, so stop() delivers it exactly once.
            val r = process to done
            process = null
            input = null
            done = null
            r
        }
        // The process is destroyed and the callback run outside the lock.
        p?.destroy()
        cb?.invoke(false)
    }

    override fun shutdown() = stop()
}
