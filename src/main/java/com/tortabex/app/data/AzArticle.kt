package com.tortabex.app.data

/** One A–Z article with its facts, picture, map and verses. */
class AzArticle(
    val key: String,
    val title: String,
    val kind: String,
    val line: String,
    val say: String,
    val summary: String,
    val facts: List<Pair<String, String>>,
    val picture: String,
    val map: String,
    val body: String,
    val verses: List<String>,
    val sources: String
)
