package com.tortabex.app.ui

import com.tortabex.app.data.Passage

/** A card's passage and the version it is shown in. */
data class CardSpec(val passage: Passage, val version: String)
