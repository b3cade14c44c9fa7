package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The app's language: "en", "es", "zh-Hans" or "zh-Hant". With no language pack the text is English. */
object Lang {
    /** Held as state, so what shows language-pack text is drawn again when it changes. */
    var code: String by mutableStateOf("en")
}

/** Marks an English text as a key for translation and returns it as it is. */
fun trKey(key: String): String = key

/** The text for [key] with `{0}`, `{1}`, ... replaced by [args]; the key itself is the English text. */
fun tr(key: String, vararg args: Any?): String =
    args.foldIndexed(key) { i, text, arg -> text.replace("{$i}", arg.toString()) }

/** [one] when [n] is 1, else [many], filled in as [tr] does. */
fun trn(n: Int, one: String, many: String, vararg args: Any?): String = tr(if (n == 1) one else many, *args)
