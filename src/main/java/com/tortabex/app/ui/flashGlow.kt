package com.tortabex.app.ui

import androidx.compose.animation.core.tween

/** Flash the glow to full, fade it out, then clear its position. */
internal suspend fun flashGlow(ctl: ReaderController) {
    ctl.glow.snapTo(1f)
    // Holds full brightness for 400 ms, then fades over 1600 ms; the call returns only after the
    // fade ends.
    ctl.glow.animateTo(0f, tween(1600, delayMillis = 400))
    // The position is cleared only once the fade has finished.
    ctl.setGlowAt(null)
}
