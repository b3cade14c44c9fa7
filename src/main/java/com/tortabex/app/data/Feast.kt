package com.tortabex.app.data

/** A feast on the calendar, with what it remembers, how it was kept and how Christ fulfils it. */
data class Feast(
    val section: String,
    val name: String,
    val hebrew: String,
    val time: String,             // date and day
    val month: Int,
    val remembers: String,        // what the feast remembers
    val kept: String,             // how it was kept
    val christ: String,           // how Christ fulfils it
    val read: List<ReadLink>,
    val picture: String,
    val az: String,
    val picture2: String,
    val caption2: String,
)
