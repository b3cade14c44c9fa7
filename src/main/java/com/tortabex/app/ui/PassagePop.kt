package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset

import com.tortabex.app.data.Passage

/** A popped-up passage for the reading panel at index `panel`, shown at `anchor`. */
data class PassagePop(val panel: Int, val passage: Passage, val anchor: Offset)
