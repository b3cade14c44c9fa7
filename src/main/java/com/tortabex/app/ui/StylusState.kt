package com.tortabex.app.ui

/** Whether the stylus side button is currently held. */
object StylusState { @Volatile var sideButtonHeld = false }
