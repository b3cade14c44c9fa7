package com.tortabex.app.ui

/** The app's language: "en", "es", "zh-Hans" or "zh-Hant". With no language pack the text is English. */
object Lang {
    var code: String = "en"
}

/** Marks an English text as a key for translation and returns it as it is. */
fun trKey(key: String): String = key

/** The text for [key] with `{0}`, `{1}`, ... replaced by [args]; the key itself is the English text. */
fun tr(key: String, vararg args: Any?): String =
    args.foldIndexed(key) { i, text, arg -> text.replace("{$i}", arg.toString()) }

/** [one] when [n] is 1, else [many], filled in as [tr] does. */
fun trn(n: Int, one: String, many: String, vararg args: Any?): String = tr(if (n == 1) one else many, *args)
