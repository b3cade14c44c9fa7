package com.tortabex.app.platform

import java.io.File

/**
 * Picks a backend by OS: macOS needs `say` on PATH, Windows always uses PowerShell, and elsewhere
 * spd-say beats espeak-ng, which beats espeak. Returns null if none is found.
 *
 * @param host unused on desktop.
 */
fun openSpeech(host: Host): Speech? {
    val os = System.getProperty("os.name").lowercase()
    return when {
        // On macOS without say, returns null rather than trying the Linux tools.
        os.contains("mac") -> if (onPath("say")) {
            CommandSpeech({ text, rate, _ -> listOf("say", "-r", (175 * rate).toInt().toString(), text) })
        } else null
        os.contains("win") -> WindowsSpeech()
        // Rate 2.0 gives 60, and 0.5 gives -30.
        onPath("spd-say") -> CommandSpeech({ text, rate, lang ->
            // Maps the rate multiplier onto spd-say's -100..100 scale, 1.0 landing at 0.
            val r = ((rate - 1f) * 60).toInt().coerceIn(-100, 100)
            listOf("spd-say", "-w", "-l", lang, "-r", r.toString(), text)
        })
        // Words per minute from a base of 170: rate 1.5 gives 255.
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
