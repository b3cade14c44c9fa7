package com.tortabex.app.model

/** A section heading of the reading page, shown before [verse]. */
data class Heading(val verse: Int, val text: String)
