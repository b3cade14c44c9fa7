package com.tortabex.app.data

// A tribe of Israel with its reading links and display texts.
data class Tribe(
    val key: String,            // slug
    val name: String,
    val order: Int,
    val mother: String,
    val meaning: String,

    val named: ReadLink?,       // when first named
    val jacob: ReadLink?,       // Jacob's blessing
    val moses: ReadLink?,       // Moses' blessing

    val atSinai: Int,           // size at the Sinai census
    val later: Int,             // size at the later census

    val side: String,
    val camp: String,           // who lived next to them
    val land: String,           // which part of the land
    val people: String,         // famous people

    val noteKind: String,
    val note: String,

    val read: List<ReadLink>,

    // ---- fields for the picture sheet ----
    val picture: String,
    val az: String,

    val landShort: String = "",
    val known: String = "",
    val noteShort: String = "",
    val about: String = ""
)
