package com.tortabex.app.data

/** A credited source with its title, link and text. */
data class AppSource(val title: String, val url: String, val text: String)
