package com.tortabex.app.platform

import java.io.File

/**
 * Picks a backend by OS: macOS needs `say` on PATH, Windows always uses PowerShell, and elsewhere
 * spd-say beats espeak-ng, which beats espeak. Returns null if none is found.
 */
fun openSpeech(host: Host): Speech? {
    val os = System.getProperty("os.name").lowercase()
    return when {
        os.contains("mac") -> if (onPath("say")) {
            CommandSpeech({ text, rate, _ -> listOf("say", "-r", (175 * rate).toInt().toString(), text) })
        } else null
        os.contains("win") -> WindowsSpeech()
        onPath("spd-say") -> CommandSpeech({ text, rate, lang ->
            val r = ((rate - 1f) * 60).toInt().coerceIn(-100, 100)
            listOf("spd-say", "-w", "-l", lang, "-r", r.toString(), text)
        })
        onPath("espeak-ng") -> CommandSpeech({ text, rate, lang ->
            listOf("espeak-ng", "-v", lang, "-s", (170 * rate).toInt().toString(), text)
        })
        onPath("espeak") -> CommandSpeech({ text, rate, lang ->
            listOf("espeak", "-v", lang, "-s", (170 * rate).toInt().toString(), text)
        })
        else -> null
    }
}

/**
 * True when any PATH entry holds an executable file named cmd.
 */
private fun onPath(cmd: String): Boolean =
    (System.getenv("PATH") ?: "").split(File.pathSeparator)
        .any { File(it, cmd).canExecute() }
