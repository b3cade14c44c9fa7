package com.tortabex.app.data

/** A Strong's number a search reached, its transliteration and how often it is used. */
data class SmartLemma(val strong: String, val xlit: String, val uses: Int)
