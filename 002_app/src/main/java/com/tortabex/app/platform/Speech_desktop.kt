package com.tortabex.app.platform

/**
 * Picks the OS's command-line synthesizer, or null when none is found.
 *
 * @param host unused on desktop.
 */
actual fun openSpeech(host: Host): Speech? {
    val os = System.getProperty("os.name").lowercase()
    return when {
        "mac" in os -> {
            // On macOS without say, returns null rather than trying the Linux tools.
            if (onPath("say")) CommandSpeech { text, rate ->
                listOf("say", "-r", (175 * rate).toInt().toString(), text)
            } else null
        }
        "win" in os -> WindowsSpeech()
        // Rate 2.0 gives 60, and 0.5 gives -30.
        onPath("spd-say") -> CommandSpeech { text, rate ->
            // Maps the rate multiplier onto spd-say's -100..100 scale, 1.0 landing at 0.
            listOf("spd-say", "-w", "-r",
                ((rate - 1f) * 60).toInt().coerceIn(-100, 100).toString(), text)
        }
        // Words per minute from a base of 170: rate 1.5 gives 255.
        onPath("espeak-ng") -> CommandSpeech { text, rate ->
            listOf("espeak-ng", "-s", (170 * rate).toInt().toString(), text)
        }
        onPath("espeak") -> CommandSpeech { text, rate ->
            listOf("espeak", "-s", (170 * rate).toInt().toString(), text)
        }
        else -> null
    }
}

/**
 * Needs an executable file named exactly cmd in one of the PATH directories.
 */
private fun onPath(cmd: String): Boolean =
    (System.getenv("PATH") ?: "").split(java.io.File.pathSeparator)
        .any { java.io.File(it, cmd).canExecute() }
